package com.daldara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;

import com.daldara.tools.DaldaRaMD5;
import com.daldara.tools.UserDBManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDBManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final UserDBManager db = UserDBManager.getInstance();

	/** As the old SDK stored a field: AES/ECB/PKCS5 with the MD5 of the key string, Base64. */
	private static String oldAes(String text) throws Exception {
		byte[] key = new byte[16];
		String md5 = DaldaRaMD5.upperCaseMd5("AES_KEY_PLACEHOLDER");
		for (int i = 0; i < 16; i++)
			key[i] = (byte) Integer.parseInt(md5.substring(i * 2, i * 2 + 2), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
	}

	private String[] row(String name) {
		Cursor c = db.searchNormalUserInfoByUserName(name);
		if (c == null)
			return null;
		String[] cols = { "password", "loginTime", "isTourist", "isBind", "isPhone", "isSMRZSuccess" };
		String[] row = new String[cols.length];
		for (int i = 0; i < cols.length; i++)
			row[i] = c.getString(c.getColumnIndex(cols[i]));
		return row;
	}

	private File dbFile() {
		return app.getDatabasePath("sjsdk.db");
	}

	@Test
	public void oldPreferencesAndHardwareFileAreReadIntoANewDb() throws Exception {
		app.getSharedPreferences("LittleSDKAllUser", Context.MODE_PRIVATE).edit()
				.putString("a", new JSONObject().put("username", "olduser1").put("password", "pwd111").put("logintime", 1500000000000L).toString())
				.putString("b", new JSONObject().put("username", "olduser2").put("password", "pwd222").put("logintime", 1600000000000L).toString())
				.commit();
		app.getSharedPreferences("LittleSDKUser", Context.MODE_PRIVATE).edit().putString("username", oldAes("guest01"))
				.putString("password", oldAes("gpwd01")).putBoolean("bind", true).putLong("logintime", 1400000000000L).commit();
		long before = System.currentTimeMillis();
		db.init(app);
		// the database is the app's own, not on shared storage
		assertTrue(dbFile().exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "sjsdk/sjsdk.db").exists());
		assertEquals("pwd111 1500000000000 0 0 0 0", String.join(" ", row("olduser1")));
		assertEquals("pwd222 1600000000000 0 0 0 0", String.join(" ", row("olduser2")));
		// the old tourist: kept as a normal account with its password, used now
		String[] guest = row("guest01");
		assertEquals("gpwd01 0 1 0 0", guest[0] + " " + guest[2] + " " + guest[3] + " " + guest[4] + " " + guest[5]);
		assertTrue(Long.parseLong(guest[1]) >= before);
		assertEquals(3, db.getAllUserInfo().size());

		// no LittleSDKUser: the hardware file is read instead
		assertTrue(dbFile().delete());
		app.getSharedPreferences("LittleSDKUser", Context.MODE_PRIVATE).edit().clear().commit();
		File dir = new File(Environment.getExternalStorageDirectory(), DaldaRaMD5.upperCaseMd5("cn") + "/" + DaldaRaMD5.upperCaseMd5("gamegod")
				+ "/" + DaldaRaMD5.upperCaseMd5("littlesdk"));
		assertTrue(dir.mkdirs());
		try (FileOutputStream out = new FileOutputStream(new File(dir, DaldaRaMD5.upperCaseMd5("username") + ".xml"))) {
			out.write(new JSONObject().put("username", oldAes("guest02")).put("password", oldAes("gpwd02")).put("logintime", "1300000000000")
					.put("bind", "false").toString().getBytes(StandardCharsets.UTF_8));
		}
		db.init(app);
		assertEquals("gpwd02 0 0 0 0", String.join(" ", row("guest02")).replaceAll(" \\d{13} ", " "));
		assertEquals(3, db.getAllUserInfo().size());
	}

	@Test
	public void oldDbGetsTheNewColumnsAndLosesItsOldTourists() throws Exception {
		dbFile().getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(dbFile(), null);
		old.execSQL("create table USER(id integer primary key autoincrement, username text, password text, loginTime text, isTourist text, isBind text)");
		String tourist = "0123456789abcdef0123456789abcdef";
		Object[][] rows = { { "keeper1", "pwdk", "1500000000000", "0", "1" }, { tourist, "tp", "1500000000001", "1", "0" },
				{ "guest03", "gp", "1500000000002", "1", "1" } };
		for (Object[] r : rows)
			old.execSQL("insert into USER(username, password, loginTime, isTourist, isBind) values(?,?,?,?,?)", r);
		old.close();
		db.init(app);
		assertEquals("pwdk 1500000000000 0 1 0 0", String.join(" ", row("keeper1")));
		assertNull(row(tourist));
		String[] guest = row("guest03");
		assertEquals("gp 0 1 0 0", guest[0] + " " + guest[2] + " " + guest[3] + " " + guest[4] + " " + guest[5]);
	}
}
