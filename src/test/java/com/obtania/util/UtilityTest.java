/*
 * Plain JUnit tests, run without Robolectric, of Utility's time formatting, date checking, lenient
 * integer parsing, file deletion and image URL fixing.
 */
package com.obtania.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void milisecondsToTimeGivesMinutesAndSeconds() {
        // Minutes are not folded into hours and leftover milliseconds are dropped: 75500 ms is 75
        // s, so 01:15; 4503000 ms is 4503 s, or 75 min 3 s, so 75:03.
        assertEquals("00:00", Utility.milisecondsToTime(0));
        assertEquals("01:15", Utility.milisecondsToTime(75500));
        assertEquals("75:03", Utility.milisecondsToTime(4503000));
    }

    @Test
    public void isValidDateChecksMonthLengthAndLeapYears() {
        // 2000 is a leap year as a multiple of 400; 1900 is a century year not divisible by 400,
        // so it has no 29 February.
        assertTrue(Utility.isValidDate(2000, 2, 29));
        assertFalse(Utility.isValidDate(1900, 2, 29));
        assertFalse(Utility.isValidDate(2001, 2, 29));
        assertFalse(Utility.isValidDate(2001, 4, 31));
        assertTrue(Utility.isValidDate(2001, 12, 31));
    }

    @Test
    public void getIntGivesZeroOnBadInput() {
        // Spaces around the digits and leading zeros are accepted, while letters, empty text and
        // null all give 0 rather than an exception.
        assertEquals(7, Utility.getInt(" 07 "));
        assertEquals(0, Utility.getInt("abc"));
        assertEquals(0, Utility.getInt(""));
        assertEquals(0, Utility.getInt(null));
    }

    @Test
    public void deleteFileTakesFileUri() throws Exception {
        File plain = folder.newFile("a.mp3");
        File uri = folder.newFile("b.jpg");
        Utility.deleteFile(plain.getAbsolutePath());
        Utility.deleteFile("file://" + uri.getAbsolutePath());
        assertFalse(plain.exists());
        assertFalse(uri.exists());
    }

    @Test
    public void fixImageUrlKeepsLocalFilesAndEncodesSpaces() {
        // Only the http URL gets %20; the file URL keeps its space as it is.
        assertEquals("file:///sdcard/My Music/img/1", Utility.fixImageUrl("file:///sdcard/My Music/img/1"));
        assertEquals("http://localhost/a%20b.jpg", Utility.fixImageUrl("http://localhost/a b.jpg"));
    }
}
