/*
 * Reads the version and creation time from database files whose first line holds a magic word, the
 * version and a timestamp to the minute. It also checks that a missing file and a bad header raise
 * different exceptions.
 */
package com.telnolin.android.databaseupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DatabaseMetaDataTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each file is created in the rule's temporary folder, which is removed after the test, and
	 * the text is written as UTF-8.
	 */
	private File write(String name, String text) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static void assertMetaData(IkarusDatabaseMetaData metaData, int version, int year, int month, int day,
			int hour, int minute) {
		// The calendar uses the default time zone, so the expected hour and minute are read in
		// that zone.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(metaData.getCreationDate());
		assertEquals(version, metaData.getVersion());
		assertEquals(year, calendar.get(Calendar.YEAR));
		// Calendar.MONTH counts from zero, hence the +1.
		assertEquals(month, calendar.get(Calendar.MONTH) + 1);
		assertEquals(day, calendar.get(Calendar.DAY_OF_MONTH));
		assertEquals(hour, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, calendar.get(Calendar.MINUTE));
		// The header carries no seconds, so seconds and milliseconds must come out as zero.
		assertEquals(0, calendar.get(Calendar.SECOND));
		assertEquals(0, calendar.get(Calendar.MILLISECOND));
	}

	@Test
	public void readsVersionAndCreationDate() throws Exception {
		// A header followed by a body line and a header followed by nothing parse alike, and the
		// seven-digit version shows that the version is not limited to a few digits.
		assertMetaData(IkarusDatabaseUpdater.getDatabaseMetaData(write("a.vdb", "IKARUSVDB 42 2026-03-07 09:05\nsignatures")),
				42, 2026, 3, 7, 9, 5);
		assertMetaData(IkarusDatabaseUpdater.getDatabaseMetaData(write("b.vdb", "IKARUSVDB 1234567 2019-12-31 23:59\n")),
				1234567, 2019, 12, 31, 23, 59);
	}

	@Test
	public void missingOrCorruptFilesThrow() throws Exception {
		assertThrows(IkarusDatabaseFileNotFoundException.class,
				() -> IkarusDatabaseUpdater.getDatabaseMetaData(new File(folder.getRoot(), "none.vdb")));
		// A first line without the header is corrupt, and so is a header with month 13, so the
		// timestamp is validated and not just split.
		assertThrows(CorruptIkarusDatabaseFileException.class,
				() -> IkarusDatabaseUpdater.getDatabaseMetaData(write("c.vdb", "signatures without a header\n")));
		assertThrows(CorruptIkarusDatabaseFileException.class,
				() -> IkarusDatabaseUpdater.getDatabaseMetaData(write("d.vdb", "IKARUSVDB 3 2026-13-01 10:00\n")));
	}
}
