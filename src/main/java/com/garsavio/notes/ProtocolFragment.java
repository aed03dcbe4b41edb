package com.garsavio.notes;

import static drawing.Shape.colorFrame;
import static drawing.Shape.colorGuide;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.garsavio.circuitcalculator.R;
import com.garsavio.circuitcalculator.TheApp;
import drawing.ArrowedLine;
import drawing.TextLabel;
import drawing.Line;
import widgets.SchematicView;

import java.util.ArrayList;

/** The Notes fragment with hardware protocol descriptions. */
public final class ProtocolFragment extends NoteFragment implements AdapterView.OnItemSelectedListener {

    // note keys of the protocols, in spinner order
    private static final String[] protocols = {"rs232", "spi", "i2c", "i2s"};

    /** The spinner with protocol names. */
    private Spinner protocolSpinner = null;

    /** The view with the schematic of the current protocol. */
    private SchematicView schematicView;

    /** Creates a schematic of the I2C protocol. */
    private static ArrayList buildI2cSchematic() {
        // All coordinates share one drawing space: x grows to the right and y is the level, with
        // each trace taking a 30-unit high/low band.
        ArrayList schematic = new ArrayList();
        // STOP condition at end
        final int schStop = 775;
        // START condition
        final int schStart = 175;
        // horizontal offset from one bit to the next
        final int schBitOffset = 100;
        // SCL clock pulses
        schematic.add(new Line(colorGuide, 3f,
                new float[] {125f, 190f, 210f, 240f, 260f, 290f, 310f, 340f, 360f, 390f, 410f, 440f,
                        460f, 490f, 510f, 540f, 560f, 590f, 610f, 640f, 660f, 690f, 710f, 740f, 760f, 825f},
                new float[] {80f, 80f, 50f, 50f, 80f, 80f, 50f, 50f, 80f, 80f, 50f, 50f, 80f, 80f,
                        50f, 50f, 80f, 80f, 50f, 50f, 80f, 80f, 50f, 50f, 80f, 80f}));
        // The two-stroke mark on the clock trace matches the one on SDA at schStart + 270, between
        // pulses 2 and 7.
        addClockEdge(schematic, schStart + 250f, 50f);
        // SCL input
        schematic.add(new TextLabel(schStart - 60f, 65f, "SCL", 9));
        // clock pulse numbers
        schematic.add(new TextLabel(schStart + 95f, 65f, "1", 8));
        // Pulse numbers sit 100 units apart, the same as schBitOffset, so each one centres in its
        // bit slot.
        schematic.add(new TextLabel(schStart + 195f, 65f, "2", 8));
        schematic.add(new TextLabel(schStart + 295f, 65f, "7", 8));
        schematic.add(new TextLabel(schStart + 395f, 65f, "8", 8));
        schematic.add(new TextLabel(schStart + 495f, 65f, "9", 8));
        // SDA driven by the master
        schematic.add(new Line(colorGuide, 3f,
                new float[] {125f, 165f, 185f, 215f, 235f, 315f, 335f, 415f, 435f, 515f, 535f, 615f, 625f},
                new float[] {30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f, 15f}));
        // SDA with the ACK
        schematic.add(new Line(colorGuide, 3f,
                new float[] {225f, 235f, 315f, 335f, 415f, 435f, 515f, 535f, 615f, 635f, 765f, 785f, 825f},
                new float[] {15f, 0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f}));
        // 'start' symbol
        schematic.add(new Line(colorFrame, 3f,
                new float[] {schStart + 5f, schStart + 10f, schStart + -8f},
                new float[] {20f, 0f, 13f}));
        // 'stop' symbol
        schematic.add(new Line(colorFrame, 3f,
                new float[] {schStop + 5f, schStop + 10f, schStop + -8f},
                new float[] {20f - 10f, 0f + 30f, 13f + 4f}));
        //
        addClockEdge(schematic, schStart + 270f, 0f);
        // Marks on both SDA levels show the data trace is broken at the same x as the clock.
        addClockEdge(schematic, schStart + 270f, 30f);
        //
        schematic.add(new TextLabel(schStart - 60f, 15f, "SDA", 9));
        // Bit labels share the pulse spacing, so each sits inside the frame drawn for its slot.
        schematic.add(new TextLabel(schStart + 85f, 15f, "Bit 7", 8));
        schematic.add(new TextLabel(schStart + 185f, 15f, "Bit 6", 8));
        schematic.add(new TextLabel(schStart + 285f, 15f, "Bit 1", 8));
        schematic.add(new TextLabel(schStart + 385f, 15f, "Bit 0", 8));
        schematic.add(new TextLabel(schStart + 475f, 15f, "ACK", 8));
        // frames around the bit slots
        for (int frameX = schStart + schBitOffset; frameX <= schStop - schBitOffset; frameX += schBitOffset)
            addFrame(schematic, frameX);
        //
        // vertical line at schStart anchors the START
        schematic.add(new Line(colorFrame, 3f, new float[] {schStart, schStart}, new float[] {0f, 100f}));
        // line at schStop shows where the transaction ends
        schematic.add(new Line(colorFrame, 3f, new float[] {schStop, schStop}, new float[] {0f, 100f}));
        //
        schematic.add(new TextLabel(schStart, -25f, TheApp.loadString(R.string.NoteSchStart), 2));
        // START and STOP captions sit above the traces, centred on the vertical marker lines.
        schematic.add(new TextLabel(schStop, -25f, TheApp.loadString(R.string.NoteSchStop), 2));
        return schematic;
    }

    /**
     * Creates a schematic of the I2S protocol.
     */
    private static ArrayList buildSpiSchematic() {
        ArrayList schematic = new ArrayList();
        //
        float schStart = 125f;
        //
        // level changes on LRCLK
        schematic.add(new Line(colorGuide, 3f,
                new float[] {schStart, schStart + 25f, schStart + 25f, schStart + 275f,
                        schStart + 275f, schStart + 525f, schStart + 525f, schStart + 600f},
                new float[] {130f, 130f, 100f, 100f, 130f, 130f, 100f, 100f}));
        // LRCLK changes level at schStart + 25, + 275 and + 525. Each channel therefore lasts 250
        // units, which is five SCLK periods of 50.
        schematic.add(new TextLabel(schStart - 10f, 115f,
                "LRCLK", 9));
        // 48 points means 12 clock periods. If the loop bound or step changes, the array size must
        // change with it.
        float[] a = new float[48];
        float[] b = new float[48];
        float offset = schStart, step = 25f, ymid = 80f, dy = -30f;
        // Each pass fills 4 points, one SCLK period of 2 * step = 50 units. Twelve passes (idx 0
        // to 44) fill all 48 points and span 125 to 725. For the first pass, a = 125, 150, 150,
        // 175 and b = 80, 80, 50, 50.
        for (int idx = 0;  idx <= 44;  idx += 4) {
            a[idx + 0] = offset;
            a[idx + 1] = offset + step;
            a[idx + 2] = offset + step;
            // offset is advanced between the points, so the fourth point lands a full period after
            // the first and the next pass starts there.
            offset += step * 2f;
            a[idx + 3] = offset;
            //
            b[idx + 0] = ymid;
            b[idx + 1] = ymid;
            b[idx + 2] = ymid + dy;
            b[idx + 3] = ymid + dy;
        }
        schematic.add(new Line(colorGuide, 3f, a, b));
        // level changes on SCLK
        schematic.add(new TextLabel(schStart - 10f, 65f,
                "SCLK", 9));
        // transaction on SDIO
        schematic.add(new Line(colorGuide, 3f,
                new float[] {125f, 150f, 150f, 200f, 200f, 250f, 250f, 300f, 300f, 350f, 350f,
                        400f, 400f, 450f, 450f, 500f, 500f, 550f, 550f, 600f, 600f, 650f, 650f, 700f,
                        700f, 725f},
                new float[] {0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f,
                        30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f}));
        // SDI/O toggles every 50 units, in step with one SCLK period, so each bit cell lines up
        // with a clock period.
        schematic.add(new TextLabel(schStart - 10f, 15f,
                "SDI/O", 9));
        // channel labels
        schematic.add(new TextLabel(schStart + 150f, 115f,
                TheApp.loadString(R.string.NoteSchLeft), 2));
        // The left and right captions are centred in their own LRCLK half-periods.
        schematic.add(new TextLabel(schStart + 400f, 105f,
                TheApp.loadString(R.string.NoteSchRight), 2));
        // bit order labels on SDIO
        schematic.add(new TextLabel(schStart + 100f, 15f,
                "MSB", 10));
        // The MSB and LSB labels are 200 apart within each channel, and the second channel's MSB
        // follows its LSB by 50.
        schematic.add(new TextLabel(schStart + 300f, 15f,
                "LSB", 10));
        schematic.add(new TextLabel(schStart + 350f, 15f,
                "MSB", 10));
        schematic.add(new TextLabel(schStart + 550f, 15f,
                "LSB", 10));
        //
        float clk1 = schStart + 240f, clk2 = schStart + 325f, clk3 = schStart + 490f;
        // clock ticks for the left channel
        addClockEdge(schematic, clk1, 100);
        // The marks at clk1 and clk3 share one x on several traces so the omitted bits read as a
        // single gap.
        addClockEdge(schematic, clk1, 50);
        addClockEdge(schematic, clk1, 25);
        // clock ticks for the right channel
        addClockEdge(schematic, clk3, 125);
        addClockEdge(schematic, clk3, 50);
        addClockEdge(schematic, clk3, 0);
        //
        schematic.add(new Line(colorFrame, 3f, new float[] {175f, 175f}, new float[] {0f, 125f}));
        // Both arrows meet at clk2 and measure the left and right channel widths from one shared
        // point.
        schematic.add(new ArrowedLine(colorFrame, 3f, new float[] {schStart + 75f, clk2}, new float[] {-25f, -25f})
                .withArrows(2, 2));
        schematic.add(new ArrowedLine(colorFrame, 3f, new float[] {clk2, schStart + 575f}, new float[] {-25f, -25f})
                .withArrows(2, 2));
        return schematic;
    }

    /**
     * Creates a schematic describing RS-232 communication with START, STOP events,
     * data bits and bauds.
     */
    private static ArrayList buildStartStopSchematic() {
        ArrayList schematic = new ArrayList();
        // horizontal line at the middle level
        schematic.add(new Line(colorFrame, 3f, new float[] {150f, 750f}, new float[] {100f, 100f}));
        //
        float[] a = new float[] {
                150, 190,   210, 240,   260, 290,   310, 340,   360, 390,
                410, 440,   460, 490,   510, 540,   560, 590,   610, 640,
                660, 690,   750f
        };
        // The wire toggles between 50 and 150, the two voltage levels. The x pairs leave 20-unit
        // gaps that the next wire bridges with the opposite level.
        float[] b = new float[] { 50, 50,   150, 150,   50, 50,   150, 150,   50, 50,
                150, 150,   50, 50,   150, 150,   50, 50,   150, 150,   50, 50,   50f
        };
        // The two wires for the same band overlay the alternative level in every data bit, so both
        // possible values are shown.
        schematic.add(new Line(colorGuide, 3f, a, b));
        //
        a = new float[] {
                240,   290,   310,   340,   360,   390,   410,   440,
                460,   490,   510,   540,   560,   590,   610,   660
        };
        b = new float[] {
                150, 150, 50, 50, 150, 150, 50, 50,   150, 150, 50,
                50, 150, 150, 50, 50
        };
        // Starts at 240 and ends at 660, so only the data bits between START and STOP get the
        // alternative level.
        schematic.add(new Line(colorGuide, 3f, a, b));
        // mark individual bits in frame
        schematic.add(new TextLabel(275f, 170f, "0", 2));
        // The labels centre bits 0 to 7 in the 50-wide cells from 250 to 650.
        schematic.add(new TextLabel(325f, 170f, "1", 2));
        schematic.add(new TextLabel(375f, 170f, "2", 2));
        schematic.add(new TextLabel(425f, 170f, "3", 2));
        schematic.add(new TextLabel(475f, 170f, "4", 2));
        schematic.add(new TextLabel(525f, 170f, "5", 2));
        schematic.add(new TextLabel(575f, 170f, "6", 2));
        schematic.add(new TextLabel(625f, 170f, "7", 2));
        // logic levels
        a = new float[] {
                150, 190,   210, 240,   260, 290,   310, 340,   360, 390,
                410, 440,   460, 490,   510, 540,   560, 590,   610, 640,
                660, 690,   750f
        };
        // This repeats the voltage traces one band lower, at 200 and 250, for the logic levels.
        // The y-axis labels below map 200 to 0 and 250 to 1.
        b = new float[] { 250, 250,   200, 200,   250, 250,   200, 200,   250, 250,
                200, 200,   250, 250,   200, 200,   250, 250,   200, 200,   250, 250,   250f
        };
        schematic.add(new Line(colorGuide, 3f, a, b));
        a = new float[] { 240,   290,   310,   340,   360,   390,   410,   440,
                460,   490,   510,   540,   560,   590,   610,   660
        };
        b = new float[] { 200, 200, 250, 250, 200, 200, 250, 250, 200, 200, 250,
                250, 200, 200, 250, 250
        };
        schematic.add(new Line(colorGuide, 3f, a, b));
        //
        // thin vertical lines at the bit boundaries
        float x;
        // This draws 11 lines from 200 to 700. They bound the START cell, the 8 data cells and the
        // STOP cell, each 50 wide.
        for (x = 200f; x <= 700f; x += 50f)
            addVerticalLine(schematic, x);
        // line state descriptions
        schematic.add(new TextLabel(175f, 0f,
                TheApp.loadString(R.string.NoteSchIdle), 2));
        schematic.add(new TextLabel(225f, 0f,
                TheApp.loadString(R.string.NoteSchStart), 2));
        schematic.add(new TextLabel(675f, 0f,
                TheApp.loadString(R.string.NoteSchStop), 2));
        schematic.add(new TextLabel(725f, 0f,
                TheApp.loadString(R.string.NoteSchIdle), 2));
        // Y-axis text
        schematic.add(new TextLabel(140f, 200f, "0", 9));
        schematic.add(new TextLabel(140f, 250f, "1", 9));
        // The axis text ties the inverted voltages to logic values: negative voltage means 1 and
        // positive voltage means 0.
        schematic.add(new TextLabel(140f, 50f, "\u22123\u2026\u221215V (1)", 9));
        schematic.add(new TextLabel(140f, 150f, "+3V\u2026+15V (0)", 9));
        return schematic;
    }

    /**
     * Creates a schematic describing SPI Modes 0, 1, 2, 3 with SCLK polarity and phase.
     */
    private static ArrayList buildSpiModesSchematic() {
        ArrayList schematic = new ArrayList();
        //
        float schStart = 200f;
        // data lines
        schematic.add(new Line(colorGuide, 3f,
                new float[] {200f, 290f, 310f, 390f, 410f, 490f, 510f, 590f, 610f, 690f, 710f, 750f},
                new float[] {0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f}));
        // The second data wire is the mirror of the first, so each bit cell shows both possible
        // levels.
        schematic.add(new Line(colorGuide, 3f,
                new float[] {200f, 290f, 310f, 390f, 410f, 490f, 510f, 590f, 610f, 690f, 710f, 750f},
                new float[] {30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f, 30f, 30f, 0f, 0f}));
        // The marks on the data lines and on the Mode 2, Mode 0 and CS_N traces share x = 520, so
        // all traces show the gap between bits 2 and 7 at one place.
        addClockEdge(schematic, schStart + 320f, 0f);
        addClockEdge(schematic, schStart + 320f, 30f);
        // legend for SDI/O
        schematic.add(new TextLabel(190f, 15f, "SDI/SDO", 9));
        // bit order on SDI/O
        schematic.add(new TextLabel(330f, 15f, "Bit 7", 8));
        schematic.add(new TextLabel(430f, 15f, "Bit 6", 8));
        schematic.add(new TextLabel(530f, 15f, "Bit 1", 8));
        schematic.add(new TextLabel(630f, 15f, "Bit 0", 8));
        // mode 3
        schematic.add(new Line(colorGuide, 3f,
                new float[] {200f, 290f, 310f, 340f, 360f, 390f, 410f, 440f, 460f, 490f, 510f,
                        540f, 560f, 590f, 610f, 640f, 660f, 750f},
                new float[] {80f, 80f, 50f, 50f, 80f, 80f, 50f, 50f, 80f, 80f, 50f, 50f, 80f,
                        80f, 50f, 50f, 80f, 80f}));
        // Modes 3 and 1 clock one slot earlier, so their mark sits 50 to the left at x = 470.
        addClockEdge(schematic, schStart + 270f, 80f);
        schematic.add(new TextLabel(190f, 65f, "Mode 3 SCLK", 9));
        schematic.add(new TextLabel(320f, 65f, "1", 8));
        schematic.add(new TextLabel(420f, 65f, "2", 8));
        schematic.add(new TextLabel(520f, 65f, "7", 8));
        schematic.add(new TextLabel(620f, 65f, "8", 8));
        // mode 2
        schematic.add(new Line(colorGuide, 3f,
                new float[] {200f, 340f, 360f, 390f, 410f, 440f, 460f, 490f, 510f, 540f, 560f,
                        590f, 610f, 640f, 660f, 690f, 710f, 750f},
                new float[] {130f, 130f, 100f, 100f, 130f, 130f, 100f, 100f, 130f, 130f, 100f,
                        100f, 130f, 130f, 100f, 100f, 130f, 130f}));
        // Mode 2 starts high and changes 50 units later than Mode 3. This is the half-period shift
        // between the two mode pairs.
        addClockEdge(schematic, schStart + 320f, 130f);
        schematic.add(new TextLabel(190f, 115f, "Mode 2 SCLK", 9));
        schematic.add(new TextLabel(370f, 115f, "1", 8));
        schematic.add(new TextLabel(470f, 115f, "2", 8));
        schematic.add(new TextLabel(570f, 115f, "7", 8));
        schematic.add(new TextLabel(670f, 115f, "8", 8));
        // mode 1
        schematic.add(new Line(colorGuide, 3f,
                new float[] {200f, 290f, 310f, 340f, 360f, 390f, 410f, 440f, 460f, 490f, 510f,
                        540f, 560f, 590f, 610f, 640f, 660f, 750f},
                new float[] {150f, 150f, 180f, 180f, 150f, 150f, 180f, 180f, 150f, 150f, 180f,
                        180f, 150f, 150f, 180f, 180f, 150f, 150f}));
        addClockEdge(schematic, schStart + 270f, 150f);
        schematic.add(new TextLabel(190f, 165f, "Mode 1 SCLK", 9));
        schematic.add(new TextLabel(320f, 165f, "1", 8));
        schematic.add(new TextLabel(420f, 165f, "2", 8));
        schematic.add(new TextLabel(520f, 165f, "7", 8));
        schematic.add(new TextLabel(620f, 165f, "8", 8));
        // mode 0
        schematic.add(new Line(colorGuide, 3f,
                new float[] {200f, 340f, 360f, 390f, 410f, 440f, 460f, 490f, 510f, 540f, 560f,
                        590f, 610f, 640f, 660f, 690f, 710f, 750f},
                new float[] {200f, 200f, 230f, 230f, 200f, 200f, 230f, 230f, 200f, 200f, 230f,
                        230f, 200f, 200f, 230f, 230f, 200f, 200f}));
        addClockEdge(schematic, schStart + 320f, 200f);
        schematic.add(new TextLabel(190f, 215f, "Mode 0 SCLK", 9));
        schematic.add(new TextLabel(370f, 215f, "1", 8));
        schematic.add(new TextLabel(470f, 215f, "2", 8));
        schematic.add(new TextLabel(570f, 215f, "7", 8));
        schematic.add(new TextLabel(670f, 215f, "8", 8));
        // CS_N
        schematic.add(new Line(colorGuide, 3f,
                new float[] {200f, 240f, 260f, 315f, 335f, 715f, 735f, 750f},
                new float[] {250f, 250f, 280f, 280f, 250f, 250f, 280f, 280f}));
        addClockEdge(schematic, schStart + 320f, 250f);
        schematic.add(new TextLabel(190f, 265f, "CS_N", 9));
        // vertical line marking the first bit
        schematic.add(new Line(colorFrame, 3f, new float[] {schStart + 150f, schStart + 150f}, new float[] {0f, 280f}));
        //
        return schematic;
    }

    /**
     * Adds a thin rectangular frame around the specified position.
     * @param schematic The list of schematic items to add to.
     * @param x The horizontal center of the frame.
     */
    private static void addFrame(ArrayList schematic, float x) {
        // Frames are 70 wide (dx 35) and run from -10 to 100. That leaves 30 units between
        // neighbouring frames at the 100-unit bit spacing, and covers both SDA and SCL.
        final float dx = 35f, y1 = -10f, y2 = y1 + 110f;
        //
        schematic.add(new Line(colorFrame, 0.1f,
                new float[] {x - dx, x - dx, x + dx, x + dx, x - dx},
                new float[] {y1, y2, y2, y1, y1}));
    }

    /**
     * Adds a vertical line to the specified schematic list.
     * @param schematic The list of schematic items to add to.
     * @param x The horizontal position of the line.
     */
    private static void addVerticalLine(ArrayList schematic, float x) {
        // The line runs from 40 to 260 and covers the voltage and logic bands but not the captions
        // at y 0 or the bit numbers at 170.
        schematic.add(new Line(colorFrame, 0.1f, new float[] {x, x}, new float[] {40f, 260f}));
    }

    /**
     * Adds a two-stroke mark at the specified location.
     * @param schematic The list of schematic items to add to.
     * @param x The horizontal position of the mark.
     * @param y The vertical center of the mark.
     */
    private static void addClockEdge(ArrayList schematic, float x, float y) {
        // Each stroke slants 5 wide over 20 tall, centred on y. The two strokes together are 10
        // units wide.
        float w = 5f, h = 10f;
        schematic.add(new Line(colorGuide, 3f, new float[] {x - w, x}, new float[] {y - h, y + h}));
        schematic.add(new Line(colorGuide, 3f, new float[] {x, x + w}, new float[] {y - h, y + h}));
    }

    /** Returns the list with protocol names in spinner order. */
    static String[] getProtocolNames() {
        return new String[] { "RS-232", TheApp.loadString(R.string.NoteSPI),
                "I2C, IIC, SMBus, PMBus", "I2S, IIS" };
    }

    /** Determines the key to the notes for the current selection; overrides NoteFragment. */
    @Override
    final String getNoteKey() {
        int n = protocolSpinner.getSelectedItemPosition();
        // The spinner position indexes protocols directly, so protocols, getProtocolNames and the
        // switch in onItemSelected must keep the same length and order.
        return protocols[n];
    }

    /** Returns the current protocol name from [getProtocolNames]; overrides NoteFragment. */
    @Override
    final String getSubNote() {
        // The spinner items are the strings from getProtocolNames, so this cast holds.
        return (String) protocolSpinner.getSelectedItem();
    }

    /**
     * Called to create the view for this fragment. The view is made up in code and not
     * loaded from a layout.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        Activity context = getActivity();
        // spinner with protocol names
        protocolSpinner = new Spinner(context);
        // Setting the adapter before setSelection lets the saved protocol name be turned into a
        // position in this adapter.
        NoteFragment.SafePositionAdapter spinnerAdapter = new NoteFragment.SafePositionAdapter(context, getProtocolNames());
        protocolSpinner.setAdapter(spinnerAdapter);
        // view showing schematic of the selected protocol
        schematicView = new SchematicView(context, null, false);
        //
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(protocolSpinner, new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the schematic take all the height the spinner leaves.
        layout.addView(schematicView, new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        //
        protocolSpinner.setOnItemSelectedListener(this);
        // The "sub" argument carries a protocol name as returned by getSubNote, and the adapter
        // maps it back to a spinner position.
        int initialProtocol = spinnerAdapter.positionOf(getArguments().getString("sub"));
        protocolSpinner.setSelection(initialProtocol);
        //
        return layout;
    }

    /**
     * Called when a user makes selection from the spinner with protocol name. Builds the
     * schematic of the selected protocol and passes it to the schematic view.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // current schematic trajectories
        ArrayList schematic;
        // select builder for the chosen protocol
        switch (position) {
            // Positions follow the spinner order of getProtocolNames: 0 RS-232, 1 SPI, 2 I2C, 3
            // I2S.
            case 0:
                // RS-232
                schematic = buildStartStopSchematic();
                break;
            case 1:
                schematic = buildSpiModesSchematic();  // SPI
                break;
            case 2:
                schematic = buildI2cSchematic();  // I2C
                break;
            case 3: /* I2S */
                // This builder draws the LRCLK, SCLK and SDI/O traces, which is why it serves the
                // I2S position.
                schematic = buildSpiSchematic();
                break;
            // Any other position leaves the schematic view showing whatever it had before.
            default:
                return;
        }
        schematicView.setSchematic(schematic);
    }

    /** Called when nothing is selected from the spinner with protocol name. */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
