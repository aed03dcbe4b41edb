/*
 * Builds self-contained HTML pages as strings: one for a whole composite circuit with all its
 * stages, one for a single stage, and one for a logic map with an optional solution. Every page
 * opens with the same HTML 4.01 header and a centred one-cell table, which the closing append at
 * the end of each builder shuts again. Tables stripe rows by flipping a 0/1 counter, and
 * schematics are measured into a Bounds, padded, drawn onto an ARGB bitmap, compressed to PNG and
 * embedded as a base64 data URI. Labels come from TheApp.loadString, and the component tables for
 * both circuit and stage pages go through appendCascadeTable and formatNotes.
 */
package com.garsavio.circuitcalculator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Base64;

import drawing.Bounds;
import drawing.Shape;
import model.CircuitElement;
import model.CompositeElement;
import model.Component;
import model.ESeries;
import model.Message;
import model.StringPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Declared abstract with only static members, so it is used through the class name and can't be
 * instantiated directly.
 */
public abstract class HtmlReport {

    /**
     * Appends, in order: header, circuit name, input parameters, output parameters, per-stage
     * parameter tables (only when there is more than one stage), one schematic per stage, the
     * E-series names, and one component table per stage; every per-stage query here passes false.
     */
    static String buildCircuitReport(CompositeElement topLevel,
                                     ESeries seriesRes, ESeries seriesCap, ESeries seriesInd) {

        // Local copy of the ten-unit margin added on each side of every stage schematic.
        final int kPadding = kSchemaPadding; // Padding around schematic

        StringBuilder report = new StringBuilder();

        // All three %s slots get the app name: title meta, description meta and the title element.
        // The opened body table and cell stay open until the final append.
        report.append(String.format(
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
                    + "\"http://www.w3.org/TR/html4/loose.dtd\">"
                    + "<html><head>"
                    + "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                    + "<meta name='title' content='%s'>"
                    + "<meta name='description' content='%s'>"
                    + "<title>%s</title></head>"
                    + "<body><hr>"
                    + "<table border='0' style='margin: 0 auto;'>" // Center HTML page horizontally
                    + "<tr><td align='center'>"  // Center below
                , TheApp.loadString(R.string.AppName), TheApp.loadString(R.string.AppName),
                TheApp.loadString(R.string.AppName)));
        
        // Circuit name
        report.append(String.format("<h3>%s: %s</h3>", TheApp.loadString(R.string.HtmlCircuitName),
                topLevel.kind.toString()));

        report.append(String.format("<hr><h3>%s</h3><table align='center'>"
                    + "<tr bgcolor='#EAEAEA'><th>%s</th><th>%s</th></tr>",
                TheApp.loadString(R.string.HtmlTitleInParams), TheApp.loadString(R.string.HtmlName),
                TheApp.loadString(R.string.HtmlValue)));

        // Row striping toggle: row 1 is #FFFFFF, row 2 #F0F0F0, row 3 white again, and so on.
        int line = 0;
        AbstractMap<?, ?> inputParams = topLevel.getPropertySet();
        for (Object key : inputParams.keySet()) {
            // Every value in the property set is cast to Message, so a value of any other type
            // throws ClassCastException here and aborts the whole report.
            Message msg = (Message) inputParams.get(key);

            report.append(String.format("<tr bgcolor='%s'><td align='right'><b>%s:</b></td><td>%s</td></tr>",
                    (line == 0) ? "#FFFFFF" : "#F0F0F0", msg.text, msg.value));
            line = (line == 0) ? 1 : 0;
        }
        report.append("</table>").append('\n');

        report.append(String.format("<hr><h3>%s</h3><table align='center'>"
                        + "<tr bgcolor='#EAEAEA'><th>%s</th><th>%s</th></tr>",
                TheApp.loadString(R.string.HtmlTitleOutParams), TheApp.loadString(R.string.HtmlName),
                TheApp.loadString(R.string.HtmlValue)));

        line = 0;
        // Each StringPair gives one row, first as the name cell and second as the value cell.
        ArrayList<StringPair> optParams = topLevel.listElements(false);
        for (StringPair param : optParams) {
            report.append(String.format("<tr bgcolor='%s'><td align='right'><b>%s:</b></td><td>%s</td></tr>",
                    (line == 0) ? "#FFFFFF" : "#F0F0F0", param.first, param.second));
            line = (line == 0) ? 1 : 0;
        }
        report.append("</table>").append('\n');

        // With one stage or none, this block is skipped and the stage's parameters appear only
        // through the schematic and component sections.
        int total = topLevel.childListSize();
        if (total > 1) {
            // Children are read from index 1 to total inclusive, the same range as the schematic
            // and component loops below. childAt is expected to take 1-based indices up to
            // childListSize().
            for (int stage = 1; stage <= total; stage++) {
                CircuitElement cascade = topLevel.childAt(stage);
                String header = "";
                report.append(String.format(
                        "<hr><h3>%s</h3>"
                        + "<table align='center'>"
                        + "<tr bgcolor='#EAEAEA'>"
                        + "<th>%s</th><th>%s</th>"
                        + "</tr>", header, TheApp.loadString(R.string.HtmlName),
                        TheApp.loadString(R.string.HtmlValue)));
                // The stage number row uses the header grey and is not counted in the striping,
                // which restarts at white for each stage table.
                report.append(String.format("<tr bgcolor='%s'><td align='right'><b>%s:</b></td><td>%s</td></tr>",
                        "#EAEAEA", TheApp.loadString(R.string.SchCascade),
                        Integer.toString(cascade.stage)));

                line = 0;
                ArrayList<StringPair> params = cascade.listElements(false);
                for (StringPair param : params) {
                    report.append(String.format("<tr bgcolor='%s'><td align='right'><b>%s:</b></td><td>%s</td></tr>",
                            (line == 0) ? "#FFFFFF" : "#F0F0F0", param.first, param.second));
                    line = (line == 0) ? 1 : 0;
                }
                report.append("</table>").append('\n');
            }
        }

        // Schematic
        report.append(String.format("<hr><h3>%s</h3><hr>", TheApp.loadString(R.string.HtmlSch)));

        // Unlike the parameter block above, the schematic loop runs for a single stage too.
        total = topLevel.childListSize();
        for (int n = 1; n <= total; n++) {
            CircuitElement cas = topLevel.childAt(n);

            report.append(String.format("<h4>%s: %s</h4>", TheApp.loadString(R.string.HtmlCascade),
                    Integer.toString(cas.stage)));

            ArrayList<Shape> shapes = cas.collectProperties(false);
            
            // The box is passed to every shape before its edges are read, so its min and max
            // fields are taken to cover all shapes once the loop ends.
            Bounds box = new Bounds();
            for (Shape shape : shapes) {
                shape.paintWith(box);
            }
            // Widening each edge by 10 adds 20 to width and height; a drawing spanning x 0 to 200
            // becomes -10 to 210, width 220.
            box.minX -= kPadding;
            box.maxX += kPadding;
            box.minY -= kPadding;
            box.maxY += kPadding;

            // Adding 0.5 before the int cast rounds to nearest: width 220.4 gives 220 pixels,
            // 220.6 gives 221. ARGB_8888 uses four bytes per pixel.
            Bitmap image = Bitmap.createBitmap((int)(box.width() + 0.5f), (int)(box.height() + 0.5f),
                    Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(image);
            // The background is filled with the accent colour before any shape is painted over it.
            cv.drawColor(Shape.colorAccent);

            // dx shifts the box midpoint to the image centre: minX -10, maxX 210, width 220 give
            // dx = 0.5 * (220 - 200) = 10, mapping -10 to 0 and 210 to 220.
            float dx = 0.5f * (1 * image.getWidth() - 1 * (box.maxX + box.minX));
            // Here the box sum is added rather than subtracted: minY -10, maxY 90, height 100 give
            // dy = 0.5 * (100 + 80) = 90, equal to maxY, the offset that puts maxY at row 0 when y
            // is subtracted from dy.
            float dy = 0.5f * (1 * image.getHeight() + 1 * (box.maxY + box.minY));

            for (Shape shape : shapes) {
                // Scale 1.0 matches the factor 1 used in dx and dy, so one drawing unit is one
                // pixel.
                shape.draw(cv, dx, dy, 1.0f);
            }

            // The stream is closed by try-with-resources. If compress returns false, no image is
            // appended and the stage heading stands alone.
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
                if (image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    report.append(String.format(
                            "<table align='center'><tr><td><img width='%s' height='%s' align='middle' alt='%s' "
                                    + "src='data:image/png;base64,%s'></td></tr></table>",
                            Integer.toString(image.getWidth()), Integer.toString(image.getHeight()),
                            Integer.toString(cas.stage), Base64.encodeToString(stream.toByteArray(), 0)));
                }

            } catch (IOException ignored) {

            } finally {
                // Runs whether or not compression succeeded, freeing the pixel memory; the bitmap
                // must not be touched after this.
                image.recycle();
            }
        }

        // Component table
        report.append(String.format("<hr><h3>%s</h3>", TheApp.loadString(R.string.HtmlBOM)));
        // The three E-series choices passed in are printed through their toString before the
        // component tables.
        report.append(String.format("<p>%s: <b>%s</b><br>%s: <b>%s</b><br>%s: <b>%s</b></p>",
                TheApp.loadString(R.string.HtmlRes), seriesRes.toString(),
                TheApp.loadString(R.string.HtmlCap), seriesCap.toString(),
                TheApp.loadString(R.string.HtmlInd), seriesInd.toString()));

        total = topLevel.childListSize();
        for (int n = 1; n <= total; n++) {
            CircuitElement cas = topLevel.childAt(n);
            // Each stage gets its own component table, in the same 1 to total order as the
            // schematics.
            appendCascadeTable(report, cas, false);
        }

        // Closes the centring cell and table opened by the header.
        report.append("</td></tr></table><hr></body></html>");

        return report.toString();
    }

    /**
     * The map schematic is always drawn with alt tag 1. The solution text and second schematic,
     * tag 2, appear only when the solution list has entries.
     */
    static String buildLogicReport(ArrayList<Shape> logicMap, ArrayList<Shape> schematic,
                                   ArrayList<String> solution) {

        StringBuilder report = new StringBuilder();

        report.append(String.format(
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
                        + "\"http://www.w3.org/TR/html4/loose.dtd\">"
                        + "<html><head>"
                        + "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                        + "<meta name='title' content='%s'>"
                        + "<meta name='description' content='%s'>"
                        + "<title>%s</title></head>"
                        + "<body><hr>"
                        + "<table border='0' style='margin: 0 auto;'>" // Center HTML page horizontally
                        + "<tr><td align='center'>"  // Center below
                , TheApp.loadString(R.string.AppName), TheApp.loadString(R.string.AppName),
                TheApp.loadString(R.string.AppName)));

        // Logic kind name
        report.append(String.format("<h3>%s: %s</h3>",
                TheApp.loadString(R.string.HtmlCircuitName), TheApp.loadString(R.string.HtmlLogicName)));

        // Map image
        report.append(String.format("<hr><h3>%s</h3><hr>", TheApp.loadString(R.string.HtmlLogicMap)));
        // The tag only becomes the image's alt text.
        appendSchematic(report, logicMap, 1);

        // Solution table
        if (!solution.isEmpty()) {
            report.append(String.format("<hr><h3>%s</h3><hr>",
                    TheApp.loadString(R.string.HtmlLogicSolution)));
            report.append("<table align='center'><tr><td><pre>");

            for (String s : solution) {
                // Each line is HTML-escaped and placed on its own line inside the pre block, so
                // spacing and characters like < survive as written.
                report.append(TextUtils.htmlEncode(s)).append('\n');
            }
            report.append("</pre></td></tr></table>");

            // Schematic
            report.append(String.format("<hr><h3>%s</h3><hr>", TheApp.loadString(R.string.HtmlSch)));
            appendSchematic(report, schematic, 2);
        }

        report.append("</td></tr></table><hr></body></html>");

        return report.toString();
    }

    /**
     * Same layout as a circuit report for one stage, without the input parameter table, and every
     * query on the stage passes true instead of false. The schematic steps repeat appendSchematic
     * but use the stage number as alt text.
     */
    static String buildCascadeReport(CircuitElement cascade,
                                     ESeries seriesRes, ESeries seriesCap, ESeries seriesInd) {

        StringBuilder report = new StringBuilder();

        report.append(String.format(
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" "
                    + "\"http://www.w3.org/TR/html4/loose.dtd\">"
                    + "<html><head>"
                    + "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>"
                    + "<meta name='title' content='%s'>"
                    + "<meta name='description' content='%s'>"
                    + "<title>%s</title></head>"
                    + "<body><hr>"
                    + "<table border='0' style='margin: 0 auto;'>" // Center HTML page horizontally
                    + "<tr><td align='center'>"  // Center below
                , TheApp.loadString(R.string.AppName), TheApp.loadString(R.string.AppName),
                TheApp.loadString(R.string.AppName)));

        // Circuit name
        report.append(String.format("<h3>%s: %s</h3>", TheApp.loadString(R.string.HtmlCircuitName),
                cascade.kind.toString()));

        // Output parameters
        report.append(String.format("<hr><h3>%s</h3><table align='center'>"
                        + "<tr bgcolor='#EAEAEA'><th>%s</th><th>%s</th></tr>",
                TheApp.loadString(R.string.HtmlTitleOutParams), TheApp.loadString(R.string.HtmlName),
                TheApp.loadString(R.string.HtmlValue)));

        int line = 0;
        // true here is the same flag that the circuit report passes as false for its stages.
        ArrayList<StringPair> optParams = cascade.listElements(true);
        for (StringPair param : optParams) {
            report.append(String.format("<tr bgcolor='%s'><td align='right'><b>%s:</b></td><td>%s</td></tr>",
                    (line == 0) ? "#FFFFFF" : "#F0F0F0", param.first, param.second));
            line = (line == 0) ? 1 : 0;
        }
        report.append("</table>").append('\n');

        // Schematic
        report.append(String.format("<hr><h3>%s</h3><hr>", TheApp.loadString(R.string.HtmlSch)));

        // The bounds, padding, rounding and offset steps below match the circuit report's stage
        // loop line for line.
        ArrayList<Shape> shapes = cascade.collectProperties(true);

        Bounds box = new Bounds();
        for (Shape shape : shapes) {
            shape.paintWith(box);
        }
        box.minX -= kSchemaPadding;
        box.maxX += kSchemaPadding;
        box.minY -= kSchemaPadding;
        box.maxY += kSchemaPadding;

        Bitmap image = Bitmap.createBitmap((int)(box.width() + 0.5f), (int)(box.height() + 0.5f),
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(image);
        cv.drawColor(Shape.colorAccent);

        // Please note bitmap height in creating dy!!!
        float dx = 0.5f * (1 * image.getWidth() - 1 * (box.maxX + box.minX));
        float dy = 0.5f * (1 * image.getHeight() + 1 * (box.maxY + box.minY));

        for (Shape shape : shapes) {
            shape.draw(cv, dx, dy, 1.0f);
        }

        // On an IOException from closing the stream the report simply lacks the image, and the
        // bitmap is still recycled in finally.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            if (image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                report.append(String.format(
                        "<table align='center'><tr><td><img width='%s' height='%s' align='middle' alt='%s' "
                                + "src='data:image/png;base64,%s'></td></tr></table>",
                        Integer.toString(image.getWidth()), Integer.toString(image.getHeight()),
                        Integer.toString(cascade.stage), Base64.encodeToString(stream.toByteArray(), 0)));
            }

        } catch (IOException ignored) {

        } finally {
            image.recycle();
        }

        // Component table
        report.append(String.format("<hr><h3>%s</h3>", TheApp.loadString(R.string.HtmlBOM)));
        report.append(String.format("<p>%s: <b>%s</b><br>%s: <b>%s</b><br>%s: <b>%s</b></p>",
                TheApp.loadString(R.string.HtmlRes), seriesRes.toString(),
                TheApp.loadString(R.string.HtmlCap), seriesCap.toString(),
                TheApp.loadString(R.string.HtmlInd), seriesInd.toString()));

        // Only this stage's components are listed, with props true.
        appendCascadeTable(report, cascade, true);

        report.append("</td></tr></table><hr></body></html>");

        return report.toString();
    }

    /**
     * Margin in drawing units, applied to each of the four box edges before the bitmap is sized.
     */
    private static final int kSchemaPadding = 10; // Padding around schematic
    /**
     * Scale used only by appendSchematic, both in the offsets and in draw.
     */
    private static final float kSchemaScale = 1.0f;

    /**
     * Renders the shapes as one centred PNG image in a table, with tag used as alt text.
     */
    private static void appendSchematic(StringBuilder report, ArrayList<Shape> shapes, int tag) {
        Bounds box = new Bounds();
        for (Shape shape : shapes) {
            shape.paintWith(box);
        }

        box.minX -= kSchemaPadding;
        box.maxX += kSchemaPadding;
        box.minY -= kSchemaPadding;
        box.maxY += kSchemaPadding;
        
        // The bitmap size comes from the padded box alone, with no scale factor applied.
        Bitmap image = Bitmap.createBitmap((int)(box.width() + 0.5f), (int)(box.height() + 0.5f),
                    Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(image);
        cv.drawColor(Shape.colorAccent);

        // Please note bitmap height in creating dy!!!
        float dx = 0.5f * (kSchemaScale * image.getWidth() - kSchemaScale * (box.maxX + box.minX));
        // The scale multiplies both the image height and the box sum, so at 1.0 this is the same
        // dy as in the circuit and stage reports.
        float dy = 0.5f * (kSchemaScale * image.getHeight() + kSchemaScale * (box.maxY + box.minY));

        for (Shape shape : shapes) {
            shape.draw(cv, dx, dy, kSchemaScale);
        }
        
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            if (image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                report.append(String.format(
                        "<table align='center'><tr><td><img width='%s' height='%s' align='middle' alt='%s' "
                                + "src='data:image/png;base64,%s'></td></tr></table>",
                        Integer.toString(image.getWidth()), Integer.toString(image.getHeight()),
                        Integer.toString(tag), Base64.encodeToString(stream.toByteArray(), 0)));
            }

        } catch (IOException ignored) {

        } finally {
            image.recycle();
        }
    }

    /**
     * Writes a stage heading and a three-column table of name, value and description; props is
     * forwarded unchanged to listProperties.
     */
    private static void appendCascadeTable(StringBuilder report, CircuitElement cascade, boolean props) {

        report.append(String.format("<hr><h4>%s: %s</h4><table align='center'>"
                        + "<tr bgcolor='#EAEAEA'><th>%s</th><th>%s</th><th>%s</th></tr>",
                TheApp.loadString(R.string.HtmlCascade), Integer.toString(cascade.stage),
                TheApp.loadString(R.string.HtmlElmName), TheApp.loadString(R.string.HtmlElmVal),
                TheApp.loadString(R.string.HtmlElmDescr)));

        int line = 0;
        ArrayList<Component> merged = cascade.listProperties(props);
        for (Component comp : merged) {
            // Components failing isPositive are left out, and because the toggle only moves for
            // written rows, striping stays alternate across skipped ones.
            if (comp.isPositive()) {
                report.append(String.format("<tr bgcolor='%s'><td><b>%s</b></td><td>%s</td><td>%s</td></tr>",
                        (line == 0) ? "#FFFFFF" : "#F0F0F0", comp.name, comp.formatValue(),
                        formatNotes(comp)));

                line = (line == 0) ? 1 : 0;
            }
        }
        report.append("</table>").append('\n');
    }

    /**
     * Joins a component's detail entries with br tags into one cell; an empty detail list yields
     * an empty string.
     */
    private static String formatNotes(Component component) {

        StringBuilder notes = new StringBuilder();
        ArrayList<String[]> details = component.getDetails();
        for (String[] item : details) {
            if (notes.length() > 0) {
                notes.append("<br>");
            }

            notes.append(item[0]);
            // The colon is written only when there is a second part and the first is non-empty:
            // {"Tol", "5%"} gives "Tol: 5%", {"", "x"} gives "x", {"note"} gives "note".
            if (item.length > 1 && item[0].length() > 0) {
                notes.append(": ");
            }

            if (item.length > 1) {
                notes.append(item[1]);
            }
        }

        return notes.toString();
    }
}
