import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws menus, frames and sprites into its own Graphics and plays the MIDI tracks
 * named in bundleKeys, one Player per key.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    private static int screenWidth;
    private static int screenHeight;

    private Image[] hudIcons = new Image[12];
    private Image[] hudImages = new Image[17];
    private Image[] effectImages = new Image[3];
    private Image[] spriteImages = new Image[40];
    private Sprite[] sprites = new Sprite[17];
    private Sprite cursorSprite;

    private static byte[][] spriteOffsets = new byte[17][2];
    private static byte[][] spriteOffsets2 = new byte[40][2];
    private static byte[][] frameOffsets = new byte[155][2];

    public AnimationFrames gameData;

    private Image backBuffer2;
    private Graphics graphics;

    public static final Font font = Font.getFont(0, 0, 8);

    private static int loadStatus;
    private static int[] state = new int[5];
    private static int columnCount;
    private static int cameraY;
    private static int bonusTimer;
    private static int blinkPhase;
    private static int flashTimer;
    private static int menuSelection;
    private static int frameCounter;
    private static int collisionFlag;
    private static int cursorY;
    private static int centerX;

    private BitmapFont textRenderer;
    private int animFrame;

    private byte[][] frameData = new byte[155][];
    private int[] frameSizes = new int[155];
    private Random random = new Random();
    private static boolean demoMode = false;
    private static boolean initDone = false;
    private int jumpHeight = 8;
    private int runSpeed = 3;
    private int attackRange = 16;

    private static final String[] bundleKeys = {"IDS_ti", "IDS_bg1", "IDS_bg2"};
    private static int currentPlayerIndex = -1;
    private static Player[] audioPlayers = new Player[bundleKeys.length];
    public static int[] frameLengths = new int[155];
    public static int[] frameHeights = new int[155];

    // Replaces matching colours in the PNG's PLTE chunk with toColor and rewrites the chunk CRC
    public Image loadRecoloredImage(byte[] data, int length, int[] fromColors, int toColor) {
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        try {
            // Byte 25 is the PNG IHDR colour type, and 3 means indexed colour; other images have
            // no palette to patch, so null is returned.
            if (copy[25] != 3) {
                return null;
            }
            int i = 0;
            int e = 0;
            for (int j = 25; j < copy.length; j++) {
                if (copy[j] == 80 && copy[j + 1] == 76 && copy[j + 2] == 84 && copy[j + 3] == 69) {
                    e = j;
                    break;
                }
            }
            // Only the low byte of the chunk length, just before "PLTE", is read. The 4 added
            // bytes cover the chunk type, which the PNG CRC includes along with the data.
            int paletteLen = 4 + copy[e - 1];
            byte[] data2 = new byte[paletteLen];
            for (int i2 = 0; i2 < data2.length; i2++) {
                data2[i2] = copy[e + i2];
            }
            for (int i3 = e + 4; i3 < e + paletteLen; i3 += 3) {
                for (int i4 = 0; i4 < fromColors.length; i4++) {
                    if (copy[i3] == getColorByte(fromColors[i4], 0) && copy[i3 + 1] == getColorByte(fromColors[i4], 1) && copy[i3 + 2] == getColorByte(fromColors[i4], 2)) {
                        i = i3 - e;
                        data2[i] = getColorByte(toColor, 0);
                        copy[e + i] = getColorByte(toColor, 0);
                        data2[i + 1] = getColorByte(toColor, 1);
                        copy[e + i + 1] = getColorByte(toColor, 1);
                        data2[i + 2] = getColorByte(toColor, 2);
                        copy[e + i + 2] = getColorByte(toColor, 2);
                        // Setting i4 past the end stops the inner loop, so each palette entry is
                        // rewritten at most once, by the first matching fromColor.
                        i4 = fromColors.length + 1;
                    }
                }
            }
            // The CRC goes right after the palette data, big-endian. Without it, Image.createImage
            // rejects the patched PNG.
            int i5 = e + paletteLen;
            long crc = computeCrc(data2, data2.length);
            Long.toString(crc, 16);
            copy[i5] = (byte) ((crc & -16777216) >> 24);
            copy[i5 + 1] = (byte) ((16711680 & crc) >> 16);
            copy[i5 + 2] = (byte) ((65280 & crc) >> 8);
            copy[i5 + 3] = (byte) (crc & 255);
            return Image.createImage(copy, 0, length);
        } catch (Exception e2) {
            System.out.println(new StringBuffer().append("loadNewImage2 error:").append(e2).toString());
            return null;
        }
    }

    private byte blendCell(byte[] bs, int i, int i2) {
        // Only the low 8 bits of i2 are stored; for example, 300 is stored and returned as 44.
        bs[i] = (byte) i2;
        return bs[i];
    }

    /**
     * Returns null when the frame can't be recoloured; frameData[frame] and frameSizes[frame] must
     * already be filled.
     */
    private Image loadFrame(int frame, int[] colorIndices, int colorMap) {
        try {
            return loadRecoloredImage(frameData[frame], frameSizes[frame], colorIndices, colorMap);
        } catch (Exception e) {
            return null;
        }
    }

    private void drawImageAt(int x, int y, Image img) {
        try {
            if (img != null) {
                // Anchor 20 is TOP | LEFT, so (x, y) is the image's top-left corner.
                graphics.drawImage(img, x, y, 20);
            }
        } catch (Exception e) {
        }
    }

    private void drawSprite(int x, int y, Sprite sprite, int transform) {
        try {
            if (sprite != null) {
                // Transform codes: 1 mirrors horizontally, 2 flips vertically, 3 rotates 180°. The
                // reference pixel is set to the corner that the flip maps onto (x, y) before
                // setTransform, which keeps the reference pixel fixed, so the image still covers
                // x..x+w-1. Any other code paints at the previous position and transform.
                if (transform == 1) {
                    sprite.setRefPixelPosition(x + sprite.getWidth() - 1, y);
                    sprite.setTransform(2);
                } else if (transform == 2) {
                    sprite.setRefPixelPosition(x, y + sprite.getHeight() - 1);
                    sprite.setTransform(1);
                } else if (transform == 3) {
                    sprite.setRefPixelPosition(x + sprite.getWidth() - 1, y + sprite.getHeight() - 1);
                    sprite.setTransform(3);
                } else if (transform == 0) {
                    sprite.setRefPixelPosition(x, y);
                    sprite.setTransform(0);
                }
                sprite.paint(graphics);
            }
        } catch (Exception e) {
        }
    }

    private void drawFrameSprite(int x, int y, Image img, int transform, int frame) {
        try {
            if (img != null) {
                // A new Sprite is built per call with this frame's size and dropped after
                // painting, so no state carries over between frames.
                cursorSprite = new Sprite(img, frameLengths[frame], frameHeights[frame]);
                if (transform == 1) {
                    // Mirrored frames are shifted by 2·offset − width. For width 20, offset 3 and
                    // x 50, the left edge is 36 and the image covers 36..55.
                    int offset = x - frameLengths[frame] + 2 * frameOffsets[frame][0];
                    cursorSprite.setRefPixelPosition(offset + cursorSprite.getWidth() - 1, y);
                    cursorSprite.setTransform(2);
                } else if (transform == 2) {
                    cursorSprite.setRefPixelPosition(x, y + cursorSprite.getHeight() - 1);
                    cursorSprite.setTransform(1);
                } else if (transform == 3) {
                    cursorSprite.setRefPixelPosition(x + cursorSprite.getWidth() - 1, y + cursorSprite.getHeight() - 1);
                    cursorSprite.setTransform(3);
                } else if (transform == 0) {
                    cursorSprite.setRefPixelPosition(x, y);
                    cursorSprite.setTransform(0);
                }
                cursorSprite.paint(graphics);
                cursorSprite = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Result is in [i, i2); for example, (3, 7) gives 3..6. i2 must be greater than i, or the
     * modulo divides by zero or goes negative.
     */
    public int randomInt(int i, int i2) {
        return (Math.abs(random.nextInt()) % (i2 - i)) + i;
    }

    private void fillRectangle(int x1, int y1, int x2, int y2) {
        // Takes two corners; x2 and y2 are exclusive.
        graphics.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    private void setAnimFrame(int frame) {
        this.animFrame = frame;
    }

    private void drawMenuState(int state) {
        switch (state) {
            case 1:
            case 2:
                clearBuffer();
                return;
            case 3:
                clearBuffer();
                drawStartMenuItems(centerX - 31, screenHeight - (textRenderer.lineHeight() * 3));
                return;
            case 4:
                clearBuffer();
                textRenderer.drawText(graphics, "new game", centerX - 31, screenHeight - (textRenderer.lineHeight() * 7));
                textRenderer.drawText(graphics, "saved game", centerX - 31, screenHeight - (textRenderer.lineHeight() * 9));
                drawTextLines((centerX + 35) - 20, screenHeight - 15, 13);
                return;
            case 5:
                clearBuffer();
                textRenderer.drawText(graphics, "normal mode", centerX - 31, screenHeight - (textRenderer.lineHeight() * 9));
                textRenderer.drawText(graphics, "time attack", centerX - 31, screenHeight - (textRenderer.lineHeight() * 7));
                textRenderer.drawText(graphics, "sudden death", centerX - 31, screenHeight - (textRenderer.lineHeight() * 5));
                drawTextLines((centerX + 35) - 20, screenHeight - 15, 13);
                return;
            case 6:
                graphics.setColor(0, 0, 0);
                fillRectangle(0, 0, screenWidth, screenHeight);
                for (int i = 0; i < screenWidth; i += 30) {
                    drawImageAt(i, screenHeight - 19, hudImages[7]);
                }
                drawImageAt(screenWidth - 43, screenHeight - 77, hudImages[6]);
                drawImageAt((screenWidth - 30) - spriteOffsets2[28][0], 15 - spriteOffsets2[28][1], spriteImages[28]);
                return;
            case 7:
                // These flags are true only while drawScene or drawMap runs.
                initDone = true;
                drawScene();
                initDone = false;
                return;
            case 8:
                demoMode = true;
                drawMap();
                demoMode = false;
                return;
            case 9:
                clearBuffer();
                drawTextLines((centerX + 35) - 20, screenHeight, 13);
                return;
            case 10:
                clearBuffer();
                textRenderer.setColor(16777215);
                textRenderer.drawText(graphics, "introduction", centerX - 31, screenHeight - (textRenderer.lineHeight() * 9));
                textRenderer.drawText(graphics, "command list", centerX - 31, screenHeight - (textRenderer.lineHeight() * 7));
                textRenderer.drawText(graphics, "command practice", centerX - 31, screenHeight - (textRenderer.lineHeight() * 5));
                textRenderer.drawText(graphics, "about us", centerX - 31, screenHeight - (textRenderer.lineHeight() * 3));
                drawTextLines((centerX + 35) - 20, screenHeight, 13);
                return;
            case 11:
                for (int i2 = 0; i2 < screenWidth; i2 += 15) {
                    for (int i3 = 0; i3 < screenHeight; i3 += 15) {
                        drawImageAt(i2, i3, effectImages[1]);
                    }
                }
                return;
            case 12:
                graphics.setColor(128, 128, 128);
                fillRectangle(0, 0, screenWidth, screenHeight);
                graphics.setColor(192, 192, 192);
                fillRectangle(0, screenHeight - 50, screenWidth, screenHeight);
                return;
            default:
                return;
        }
    }

    // Draws the group of text lines belonging to lineGroup, one line every attackRange pixels
    private void drawTextLines(int x, int y, int lineGroup) {
        int offset = 0;
        for (int line = 0; line < lineGroup - 6; line++) {
            offset += actionFrameCounts[line];
        }
        graphics.setFont(font);
        // These groups draw in black, all others in white.
        if (((lineGroup == 15 ? 1 : 0) | (lineGroup == 16 ? 1 : 0) | (lineGroup == 28 ? 1 : 0) | (lineGroup == 29 ? 1 : 0) |
                (lineGroup == 31 ? 1 : 0) | (lineGroup == 32 ? 1 : 0) | (lineGroup == 33 ? 1 : 0) | (lineGroup == 34 ? 1 : 0) |
                (lineGroup == 35 ? 1 : 0) | (lineGroup == 36 ? 1 : 0) | (lineGroup == 37 ? 1 : 0) | (lineGroup == 48 ? 1 : 0)) != 0) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        for (int i = offset; i < offset + actionFrameCounts[lineGroup - 6]; i++) {
            if (lineGroup == 28 || lineGroup == 29) {
                // Anchor 17 is TOP | HCENTER, so these two groups are centred on x.
                graphics.drawString(menuLabels[i], x - jumpHeight, (y - runSpeed) + (attackRange * (i - offset)), 17);
            } else if (lineGroup == 36) {
                // From the fourth line of group 36 on, text is pushed 5 pixels lower.
                if (i >= offset + 3) {
                    graphics.drawString(menuLabels[i], x - jumpHeight, (y - runSpeed) + (attackRange * (i - offset)) + 5, 20);
                } else {
                    graphics.drawString(menuLabels[i], x - jumpHeight, (y - runSpeed) + (attackRange * (i - offset)), 20);
                }
            } else {
                graphics.drawString(menuLabels[i], x - jumpHeight, (y - runSpeed) + (attackRange * (i - offset)), 20);
            }
        }
    }

    private void drawBackground(Graphics g) {
        if (backBuffer2 != null) {
            g.drawImage(backBuffer2, 0, 0, 20);
        }
    }

    private byte byteAt(byte[] bs, int i) {
        // A negative index gives −1 rather than throwing; an index past the end still throws.
        if (i < 0) {
            return (byte) -1;
        }
        return bs[i];
    }

    private boolean isWithin(int center, int value, int range) {
        // Both bounds are exclusive; with center 10 and range 3, only 8..12 count.
        if (center - range < value && value < center + range) {
            return true;
        }
        return false;
    }

    /**
     * Both arguments are ignored.
     */
    private void refresh(int[] playerIndices, int count) {
        loadGame();
    }

    public void playerUpdate(Player player, String event, Object info) {
        // "endOfMedia" is the PlayerListener END_OF_MEDIA event.
        if (event.equals("endOfMedia")) {
            stopMusic();
        }
    }

    private void loadMusic() {
        try {
            for (int i = 0; i < bundleKeys.length; i++) {
                InputStream audioStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(bundleKeys[i]).append(".mid").toString());
                audioPlayers[i] = Manager.createPlayer(audioStream, "audio/midi");
                audioPlayers[i].realize();
                audioStream = null;
                // Player states above 200 (REALIZED) are PREFETCHED and STARTED; deallocating
                // until REALIZED releases the device while keeping the player ready. An exception
                // on any track stops the remaining tracks from loading.
                while (audioPlayers[i].getState() > 200) {
                    audioPlayers[i].deallocate();
                }
            }
        } catch (Exception e) {
        }
    }

    private void stopMusic() {
        try {
            if (currentPlayerIndex >= -1) {
                audioPlayers[currentPlayerIndex].stop();
            }
        } catch (Exception e) {
        }
    }

    private void playMusic(int trackIndex) {
        try {
            if (((trackIndex == 0 ? 1 : 0) | (trackIndex == 1 ? 1 : 0) | (trackIndex == 2 ? 1 : 0)) != 0) {
                // Music stays off while loadStatus is non-zero.
                if (loadStatus != 0) {
                    return;
                }
                // The player must be stopped before setLoopCount, which is not allowed on a
                // started Player.
                stopMusic();
                if (currentPlayerIndex != trackIndex) {
                    if (currentPlayerIndex >= 0) {
                        // The previous track is returned to REALIZED before the new one is
                        // prefetched, so only one track holds prefetched resources at a time.
                        while (audioPlayers[currentPlayerIndex].getState() > 200) {
                            audioPlayers[currentPlayerIndex].deallocate();
                        }
                    }
                    audioPlayers[trackIndex].prefetch();
                    currentPlayerIndex = trackIndex;
                }
                audioPlayers[currentPlayerIndex].setLoopCount(255);
                audioPlayers[currentPlayerIndex].start();
            }
        } catch (Exception e) {
        }
    }

    private void onMusicLoop(int i) {
    }

    private void onMusicEnd(int i) {
    }

    public int readLittleEndianInt(byte[] buf) {
        // Masking with 255 stops sign extension of each byte; for example, {0x10, 0x02, 0, 0}
        // gives 528.
        return (buf[0] & 255) | ((buf[1] & 255) << 8) | ((buf[2] & 255) << 16) | ((buf[3] & 255) << 24);
    }

    public void loadFrameIndex() {
        byte[] buf = new byte[4];
        int idx = 0;
        InputStream is = getClass().getResourceAsStream("/player.idx");
        try {
            is.read(buf);
            // Only the first byte of the leading 4-byte word is used as the frame count. Each
            // frame then takes two ints, width then height.
            idx = buf[0] & 255;
            for (int i = 0; i < idx; i++) {
                is.read(buf);
                // Each read assumes a full 4 bytes. On an exception the rest of the entries keep
                // their earlier values.
                frameLengths[i] = readLittleEndianInt(buf);
                is.read(buf);
                frameHeights[i] = readLittleEndianInt(buf);
            }
            buf = null;
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    int mapSoftKey(int i) {
        // Only −6 and −7 are remapped, to −21 and −22; every other key code passes through
        // unchanged.
        if (i == -6) {
            return -21;
        }
        if (i == -7) {
            return -22;
        }
        return i;
    }
}
