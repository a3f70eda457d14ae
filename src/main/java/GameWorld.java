/*
 * Runs one level: it loads in steps, updates a timed state machine, and paints the stage, a HUD
 * and an optional text dialog from TextMenu. reset starts the 30-series states when record value 8
 * is 3, and only then does update drive updateState. The flow moves from 30 through 33's countdown
 * to 34's 30-second play, then to 35 and 38, and ends by setting finished and gameOver for the
 * caller to read. While the dialog is open, it takes the keys, the stage is frozen and the state
 * machine waits. pause and resume save and restore the player.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameWorld {
    /**
     * True from showMessage until a key closes the dialog's last page.
     */
    private boolean dialogOpen = false;
    private StageView stage;
    private Character player;
    private Image warningIcon;
    private Image digitsImage;
    private Image markerImage;
    private Image arrowImage;
    private Font font;
    public boolean finished;
    public boolean gameOver;
    /**
     * Stays 0 unless reset sets 30, and updateState has no branch for 0.
     */
    private int state;
    /**
     * Milliseconds added in update; reset at each transition so each state measures from its own
     * start.
     */
    private int timer;
    /**
     * Whole seconds into state 33, from 0 to 5. drawArrow draws only 1 to 4.
     */
    private int arrowCount;
    /**
     * Milliseconds within the current second, used to bob the arrows.
     */
    private int arrowTick;
    private int levelIndex;
    private int[] palette = new int[]{0, 16711422, 65793};

    public GameWorld() {
        this.stage = new StageView();
        this.state = 0;
    }

    /**
     * Call with step 0, 1, 2 and so on. Each call loads one stage step, and only the call where
     * step reaches the stage count takes the player and HUD images and returns true. drawHud reads
     * player, so render must wait for true.
     */
    public final boolean loadStep(int step) {
        // Steps below the count return false. Only a call with step at or past the count finishes,
        // so the caller keeps going until step equals the count.
        int stageCount = this.stage.getLoadStepCount();
        this.stage.loadStep(step);
        if (step >= stageCount) {
            this.player = this.stage.player;
            this.warningIcon = ResourceLoader.getImage(20);
            this.digitsImage = ResourceLoader.getImage(10);
            this.markerImage = ResourceLoader.getImage(12);
            this.arrowImage = ResourceLoader.getImage(11);
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            return true;
        } else {
            return false;
        }
    }

    public final void reset() {
        this.finished = false;
        this.gameOver = false;
        // Any other value leaves state as it was.
        switch (RecordStorage.getIntValue(8)) {
            case 3:
                this.state = 30;
                break;
        }

    }

    public final void update(int elapsed) {
        // On these stage numbers only the spin and dialog scroll advance; the timer and states do
        // not.
        if (RecordStorage.getStage() == 12 || RecordStorage.getStage() == 11 || RecordStorage.getStage() == 13 || RecordStorage.getStage() == 2) {
            this.stage.updateSpin(elapsed);
            TextMenu.scroll(0);
        } else {
            // Each update adds at least 10 ms. Example: an elapsed value of 4 counts as 10.
            if (elapsed < 10) {
                elapsed = 10;
            }

            this.timer += elapsed;
            switch (RecordStorage.getIntValue(8)) {
                case 3:
                    this.updateState(elapsed);
                    break;
            }

            // The stage is frozen during the arrow countdown and while a dialog is open.
            if (!this.dialogOpen && this.state != 23 && this.state != 33) {
                this.stage.updateFrame(elapsed);
            }

        }
    }

    public final void paint(Graphics graphics) {
        this.stage.render(graphics);
        this.drawHud(graphics);
        if (this.dialogOpen) {
            RecordStorage.backgroundEnabled = true;
            TextMenu.paint(graphics);
            // The warning icon shows only in states 11 to 19.
            if (this.state > 10 && this.state < 20) {
                graphics.drawImage(this.warningIcon, 16, 28, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    private void drawArrow(Graphics graphics, int arrows, int tick) {
        int cx = GameMIDlet.screenWidth >> 1;
        // Bobs downward by tick / 32, from 0 to 31 pixels within a second. Example: tick 640 gives
        // 20.
        int cy = (GameMIDlet.screenHeight >> 2) + (tick >> 5);
        if (arrows >= 1 && arrows < 4) {
            cx -= 10;
            cy -= 9;
            // The image is a strip of 21-pixel frames. 3 arrows show the first frame and 1 arrow
            // the third. Example: 1 arrow shifts the image by 42 so the window shows pixels 42 to
            // 62.
            int offset = 3 - arrows;
            graphics.setClip(cx, cy, 21, 18);
            graphics.drawImage(this.arrowImage, cx - offset * 21, cy, Graphics.TOP | Graphics.LEFT);
        } else if (arrows == 4) {
            cx -= 24;
            cy -= 9;
            graphics.setClip(cx, cy, 49, 18);
            // The 4-arrow frame is 49 pixels wide and starts 63 pixels into the strip.
            graphics.drawImage(this.arrowImage, cx - 63, cy, Graphics.TOP | Graphics.LEFT);
        }

    }

    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        // Scales 60 pixels on a 176-pixel screen. Example: 240 pixels gives 81.
        int barWidth = 60 * GameMIDlet.screenWidth / 176;
        int fill;
        // A length of 700 fills the bar. Example: 350 gives 32768, half in 16.16 fixed point, and
        // longer lengths are capped at full.
        if ((fill = (int) (this.player.position.length() * 65536.0F / 700.0F)) > 65536) {
            fill = 65536;
        }

        drawGauge(graphics, 5, 10, barWidth, 8, 16726786, fill, false, true);
        if (this.player.rage > 0.0F) {
            // Drawn over the same bar without its background. rage is taken as a 0..1 fraction, so
            // 0.5 becomes 32768.
            drawGauge(graphics, 5, 10, barWidth, 8, 7536384, (int) (this.player.rage * 65536.0F), false, false);
        }

        int tension;
        // A positive tension shows its gauge with the pending score below it. Otherwise the score
        // sits at bar height on a barWidth-wide backing.
        if ((tension = LevelState.getTension()) > 0) {
            drawGauge(graphics, GameMIDlet.screenWidth - (barWidth + 5), 10, barWidth, 8, 16702496, tension, true, true);
            int pendingScore = LevelState.getPendingScore();
            drawDigits(graphics, GameMIDlet.screenWidth - 5, 20, pendingScore, 0);
        } else {
            int score = LevelState.getScore();
            drawDigits(graphics, GameMIDlet.screenWidth - 5, 10, score, barWidth);
        }

        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        String topText;
        if ((topText = LevelState.getMessage(0)) != null) {
            graphics.setFont(this.font);
            graphics.setColor(0);
            graphics.drawString(topText, 5, 20, Graphics.TOP | Graphics.LEFT);
        }

        String bottomText;
        if ((bottomText = LevelState.getMessage(1)) != null) {
            graphics.setFont(this.font);
            graphics.setColor(0);
            String[] lines = new String[5];
            int lineCount = 0;
            // Wrap the text at a space or dash when it is wider than the screen
            if (graphics.getFont().stringWidth(bottomText) > GameMIDlet.screenWidth) {
                // Screen width as a percent of text width scales the length. Example: 176 px
                // screen, 352 px text of 40 chars gives 50 % and 20 chars per line. It assumes
                // even glyph widths.
                int charsPerLine = 100 * GameMIDlet.screenWidth / graphics.getFont().stringWidth(bottomText) * bottomText.length() / 100;

                int breakAt;
                int start;
                for (start = 0; start + charsPerLine < bottomText.length(); start++) {
                    // Prefers the last space at or before the limit, then a dash. With neither on
                    // this line, it breaks hard at the limit.
                    if ((breakAt = bottomText.lastIndexOf(' ', start + charsPerLine)) <= start) {
                        breakAt = bottomText.lastIndexOf('-', start + charsPerLine);
                    }

                    if (breakAt <= start) {
                        breakAt = start + charsPerLine;
                    }

                    lines[lineCount] = bottomText.substring(start, breakAt);
                    // The loop's start++ then skips a space or dash at the break, so it is
                    // dropped; a hard break keeps its character for the next line.
                    start = bottomText.charAt(breakAt) == ' ' || bottomText.charAt(breakAt) == '-' ? breakAt : breakAt - 1;
                    ++lineCount;
                }

                lines[lineCount] = bottomText.substring(start);
            }

            // Without wrapping, lineCount becomes 1 and the whole text is drawn once. With
            // wrapping it also counts the final piece. lines holds five entries, so wrapped text
            // must split into at most five.
            if (++lineCount > 1) {
                for (int line = 0; line < lineCount; ++line) {
                    // Lines stack upward: the last line sits at screenHeight - 13, and each
                    // earlier line is one font height + 1 higher.
                    graphics.drawString(lines[line], GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - 13 - (graphics.getFont().getHeight() + 1) * (lineCount - line - 1), Graphics.BOTTOM | Graphics.HCENTER);
                }
            } else {
                graphics.drawString(bottomText, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight - 13, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        if (this.player.mode == 2) {
            int x = GameMIDlet.screenWidth - barWidth >> 1;
            int y = GameMIDlet.screenHeight - 8 >> 1;
            // swayOffset scales so that 200 units span the bar. Example: 100 with barWidth 60 puts
            // the marker 30 pixels right of center.
            int sx = this.player.swayOffset * barWidth / 200 + (GameMIDlet.screenWidth >> 1);
            graphics.setColor(9944530);
            graphics.fillRect(x, y, barWidth, 8);
            graphics.setClip(x, y, barWidth, 8);
            graphics.drawImage(this.markerImage, sx, y + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(0);
            graphics.drawRect(x, y, barWidth, 8);
        }

        if (this.state == 23 || this.state == 33) {
            // In these states the countdown arrows show, bobbing within each second.
            this.drawArrow(graphics, this.arrowCount, this.arrowTick);
        }

    }

    /**
     * Draws six 5x7 digits at a 6-pixel pitch, ending near x. A positive shift fills a backing
     * shift pixels wide to the left; otherwise the backing is 37 pixels wide.
     */
    private void drawDigits(Graphics graphics, int x, int y, int value, int shift) {
        graphics.setColor(0);
        if (shift > 0) {
            graphics.fillRect(x - shift, y, shift, 9);
            x -= 37;
        } else {
            x -= 36;
            graphics.fillRect(x, y, 37, 9);
        }

        ++x;
        ++y;
        int place = 100000;

        for (int pos = 0; pos < 6; ++pos) {
            // A leading quotient above 9 is drawn as 9. Example: 1234567 shows 934567.
            int digit = value / place;
            value -= digit * place;
            if (digit > 9) {
                digit = 9;
            }

            graphics.drawRegion(this.digitsImage, 5 * digit, 0, 5, 7, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
            x += 6;
            place /= 10;
        }

    }

    // fraction is 16.16 fixed point; the fill darkens row by row
    private void drawGauge(Graphics graphics, int x, int y, int w, int h, int color, int fraction, boolean rightAligned, boolean filled) {
        if (filled) {
            graphics.setColor(9944530);
            graphics.fillRect(x, y, w, h);
        }

        // Example: fraction 32768 with w 60 fills 30 pixels.
        int fillWidth = fraction * w >> 16;
        int bottom = y + h;
        int red = (color & 16711680) >> 16;
        int green = (color & 0xff00) >> 8;
        int blue = color & 255;
        int row = h;
        if (rightAligned) {
            for (int yy = y; yy < bottom; yy += 2) {
                // Each 2-pixel band scales the color by row / h. Example: with h 8 the four bands
                // get 8/8, 7/8, 6/8 and 5/8 of each channel.
                graphics.setColor(red * row / h << 16 | green * row / h << 8 | blue * row / h);
                graphics.fillRect(x + w - fillWidth, yy, fillWidth, 2);
                --row;
            }
        } else {
            for (int yy = y; yy < bottom; yy += 2) {
                graphics.setColor(red * row / h << 16 | green * row / h << 8 | blue * row / h);
                graphics.fillRect(x, yy, fillWidth, 2);
                --row;
            }
        }

        graphics.setColor(0);
        graphics.drawRect(x, y, w, h);
        if (!rightAligned) {
            int yEnd = y + h;
            // Ticks at 2/16, 5/16 and 9/16 of the width. Example: w 60 puts them at 7, 18 and 33.
            graphics.drawLine(x + (w * 2 >> 4), y, x + (w * 2 >> 4), yEnd);
            graphics.drawLine(x + (w * 5 >> 4), y, x + (w * 5 >> 4), yEnd);
            graphics.drawLine(x + (w * 9 >> 4), y, x + (w * 9 >> 4), yEnd);
        }

    }

    private void updateState(int elapsed) {
        // Update adds elapsed before calling here, so after 30 resets the timer, 31 passes on the
        // next update.
        if (this.state == 30) {
            this.levelIndex = 19;
            this.dialogOpen = false;
            this.timer = 0;
            this.state = 31;
            this.stage.placePlayer(0);
        } else if (this.state == 31) {
            if (this.timer > 0) {
                this.stage.resetPartFlags();
                LevelState.startLevel(this.levelIndex);
                this.showMessage(LevelState.getStatusText(), true);
                this.state = 32;
            }
        } else if (this.state == 32) {
            if (!this.dialogOpen) {
                this.timer = 0;
                this.state = 33;
            }
        } else if (this.state == 33) {
            // One arrow per second. After 5 seconds the state moves to 34, where keys reach the
            // player.
            this.arrowCount = this.timer * 5 / 5000;
            this.arrowTick = this.timer % 1000;
            if (this.timer > 5000) {
                this.timer = 0;
                this.state = 34;
            }
        } else if (this.state == 34) {
            // After 30 seconds of play the level is finished and the player falls. State 35 then
            // waits 3 seconds before ending the game.
            if (this.timer > 30000) {
                this.timer = 0;
                LevelState.finishLevel();
                this.player.startFall();
                this.state = 35;
            }
        } else if (this.state == 35) {
            if (this.timer > 3000) {
                RecordStorage.setExtraValue(7, 1);
                this.timer = 0;
                System.err.println("ending game");
                this.gameOver = true;
                this.showMessage(LevelState.getStatusText(), false);
                // State 38 waits for this dialog to close before setting finished.
                this.state = 38;
            }
        } else if (this.state == 36) {
            if (!this.dialogOpen) {
                this.timer = 0;
                this.finished = true;
            }
        } else if (this.state == 38 && !this.dialogOpen) {
            this.timer = 0;
            this.player.setAction(0);
            this.finished = true;
        }

    }

    /**
     * A wide dialog sits at y 30 with height screenHeight - 60. The other dialog starts at y 75
     * with height screenHeight - 105. Both leave 15 pixels at each side.
     */
    private void showMessage(String text, boolean wide) {
        int width = GameMIDlet.screenWidth - 30;
        if (wide) {
            TextMenu.open(15, 30, width, GameMIDlet.screenHeight - 60, 255, 0, this.palette);
            TextMenu.setText(text);
        } else {
            TextMenu.open(15, 75, width, GameMIDlet.screenHeight - 105, 255, 1, this.palette);
            TextMenu.setText(text);
        }

        this.dialogOpen = true;
    }

    /**
     * With the dialog open, UP moves back, and DOWN or FIRE advance or close on the last page.
     * Otherwise presses reach the player only in states 24, 34 and 13, and the 0 key never does.
     */
    public final void keyPressed(int keyCode, int action) {
        if (this.dialogOpen) {
            if (action == Canvas.UP) {
                TextMenu.scroll(-1);
            } else if (action == Canvas.DOWN) {
                if (TextMenu.isAtEnd()) {
                    TextMenu.close();
                    this.dialogOpen = false;
                } else {
                    TextMenu.scroll(1);
                }
            } else if (action == Canvas.FIRE) {
                if (TextMenu.isAtEnd()) {
                    TextMenu.close();
                    this.dialogOpen = false;
                } else {
                    TextMenu.scroll(1);
                }
            }
        } else if (this.state == 24 || this.state == 34 || this.state == 13) {
            if (keyCode != Canvas.KEY_NUM0) {
                this.player.handleKeyPressed(keyCode, action);
            }
        }

    }

    /**
     * Unlike presses, releases reach the player in every state while no dialog is open.
     */
    public final void keyReleased(int keyCode, int action) {
        if (!this.dialogOpen) {
            this.player.handleKeyReleased(keyCode, action);
        }

    }

    public final void updateBackground(int amount) {
        this.stage.updateSpin(amount);
    }

    public final void paintBackground(Graphics graphics) {
        this.stage.renderPreview(graphics);
    }

    /**
     * Reads player, so loadStep must already have returned true.
     */
    public final void pause() {
        if (this.player.ready) {
            this.player.saveState();
        }

    }

    public final void resume() {
        if (this.player.ready) {
            this.player.restoreState();
        }

    }
}
