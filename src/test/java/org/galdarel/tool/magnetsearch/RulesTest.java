/*
 * Pins the brightness mapping, the override receiver's arithmetic and the log writer's file output
 * through direct calls, without launching the activity or the service.
 */
package org.galdarel.tool.magnetsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.galdarel.tool.magnetsearch.object.Brightness;
import org.galdarel.tool.magnetsearch.receiver.ActionReceiver;
import org.galdarel.tool.magnetsearch.util.LogWriter;
import org.galdarel.tool.magnetsearch.util.Util;
import org.junit.Test;

/** The brightness and override rules, and the log file. */
public class RulesTest extends AppTestCase {

    @Test
    public void brightnessDarkensBelowThePivotAndRaisesTheBacklightAbove() {
        Brightness dim = Util.calculateBrightness(100);
        assertEquals(0.04f, dim.getBacklight(), 0f);
        assertEquals(0xA5000000, dim.getColor());
        // Progress 265 is the point where the black tint disappears, and progress 0 gives fully
        // opaque black.
        assertEquals(0, Util.calculateBrightness(265).getColor());
        assertEquals(0xFF000000, Util.calculateBrightness(0).getColor());

        Brightness bright = Util.calculateBrightness(510);
        assertEquals(1.0f, bright.getBacklight(), 0f);
        assertEquals(0, bright.getColor());
        // Above that point the backlight reads progress minus 255 over 255: 266 gives 11/255 and
        // 510 gives 1.0.
        assertEquals(11f / 255f, Util.calculateBrightness(266).getBacklight(), 1e-6f);
    }

    @Test
    public void overrideSavesTheProgressAboveTheMinimumOrFullScale() {
        defaults().edit().putInt("min_brightness", 76).commit();
        new ActionReceiver().onReceive(app, new Intent("android.dimly.OVERRIDE").putExtra("progress", 300));
        // The saved progress is the extra minus the minimum, 300 - 76 = 224; with no extra, 510 is
        // saved.
        assertEquals(224, defaults().getInt("progress", -1));
        new ActionReceiver().onReceive(app, new Intent("android.dimly.OVERRIDE"));
        assertEquals(510, defaults().getInt("progress", -1));
    }

    @Test
    public void logWriterAppendsTimestampedLinesOnlyWhenEnabled() throws Exception {
        File log = new File(app.getFilesDir(), "dimly.log");
        LogWriter disabled = new LogWriter(app, false);
        disabled.write("Tag", "ignored");
        disabled.close();
        // A disabled writer never creates the file.
        assertFalse(log.exists());

        for (String text : new String[] {"first", "second"}) {
            LogWriter writer = new LogWriter(app, true);
            writer.write("Tag", text);
            writer.close();
        }
        String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\n");
        // Each new writer appends one line to the same file rather than replacing it.
        assertEquals(2, lines.length);
        // Each line holds eight digits, a space, a time, then the tag, a colon and the text.
        assertTrue(lines[0].matches("\\d{8} \\d\\d:\\d\\d:\\d\\d Tag: first"));
        assertTrue(lines[1].endsWith("Tag: second"));
    }
}
