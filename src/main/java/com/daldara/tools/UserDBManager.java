/*
 * Keeps a local list of saved accounts in two SQLite tables, USER for normal accounts and Tourist
 * for temporary ones, behind a lazily created singleton. init must run first with a Context: it
 * opens the database through SJBaseDbHelper, adds the isPhone and isSMRZSuccess columns to an
 * existing USER table when they are absent, creates both tables, and on a first run imports
 * accounts from older SharedPreferences files and an external-storage JSON file. Each public data
 * method calls init again with the stored context, which reruns the migration steps, then opens
 * the database, does its query or write, and closes it. Flags are stored as the text "1" or "0",
 * and loginTime as a millisecond count held in text.
 */
package com.daldara.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.daldara.utils.DaldaRaUserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDBManager
{
	/**
	 * Holds the single instance; only getInstance assigns it.
	 */
	public static UserDBManager userDBManager;
	/**
	 * The connection most recently opened; each method reassigns it and closes it before
	 * returning, so it is not kept open between calls. checkColumnExist and addColumnToTable use
	 * it without opening it, so they depend on init having just opened it.
	 */
	private SQLiteDatabase db;
	/**
	 * Created in init; every later open goes through it, so calling any data method before init
	 * fails on a null helper.
	 */
	private SJBaseDbHelper dbDatabaseHelper;
	/**
	 * Saved by init and passed back into init by every public data method.
	 */
	private Context context;

	
	//正常账号表
	private static final String TABLE_NAME_Normal = "USER";
	/**
	 * All columns are text, including loginTime and the flags. "if not exists" lets init run this
	 * on every call without error.
	 */
	private static final String CREATE_TABLE_Normal = 
		"create table if not exists "
		+ TABLE_NAME_Normal
		+ "(id integer primary key autoincrement, "
		+ "username text, "
		+ "password text,"
		+ "loginTime text, "
		+ "isTourist text, "
		+ "isBind text, "
		+ "isPhone text, "
		+ "isSMRZSuccess text)";
	
	//临时账号表
	private static final String TABLE_NAME_Tourist = "Tourist";
	/**
	 * Same column list as USER, so both tables are read and written with identical code.
	 */
	private static final String CREATE_TABLE_Tourist = 
			"create table if not exists "
			+ TABLE_NAME_Tourist
			+ "(id integer primary key autoincrement, "
			+ "username text, "
			+ "password text,"
			+ "loginTime text, "
			+ "isTourist text, "
			+ "isBind text, "
			+ "isPhone text, "
			+ "isSMRZSuccess text)";
	
	/**
	 * Creating the instance does not prepare the database; init(Context) must still be called
	 * before any other method.
	 */
	public static UserDBManager getInstance() {
		if (userDBManager == null) {
			userDBManager = new UserDBManager();
		}
		return userDBManager;
	}
	
	private UserDBManager()
	{

	}
	
	//判断数据库文件是否存在，如果存在，说明升级前版本是数据库存储的版本
	private boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void init(Context context)
	{
		this.context = context;
		// The file is tested before the helper opens the database, because getWritableDatabase
		// creates the file and a later test would always find it.
		if(fileIsExists(context.getDatabasePath(SJBaseDbHelper.DB_NAME).getAbsolutePath())) {
			//读取老版本数据的逻辑
			dbDatabaseHelper = new SJBaseDbHelper(context);
			db = dbDatabaseHelper.getWritableDatabase();
		
			// ALTER TABLE with a text default of 0 gives every existing row the value "0" in the
			// new column.
			if(!checkColumnExist("isPhone")) {//老版本没有这个字段
				addColumnToTable("isPhone");
			}
			
			if(!checkColumnExist("isSMRZSuccess")) {//老版本没有这个字段
				addColumnToTable("isSMRZSuccess");
			}
			
			db.execSQL(CREATE_TABLE_Normal);
			db.execSQL(CREATE_TABLE_Tourist);
			// Closed here; the migration steps below reopen the database themselves.
			db.close();
		}else {
			//没数据库才去读取
			dbDatabaseHelper = new SJBaseDbHelper(context);
			db = dbDatabaseHelper.getWritableDatabase();
			db.execSQL(CREATE_TABLE_Normal);
			db.execSQL(CREATE_TABLE_Tourist);
			db.close();
			// Runs only when no database file existed. The import calls addUserInfoFromXml, which
			// calls init again; by then the file exists, so that nested init takes the upgrade
			// branch and does not import a second time.
			readLocalUserInfoFromSharedPreferences();
		}
		
		// These two steps run on every init, so they run again before each public data method.
		// doSpecialActionToNewColumn comes first because handleOldTourist calls equals on isPhone
		// and isSMRZSuccess and needs them non-null.
		doSpecialActionToNewColumn();
		handleOldTourist();
	}
	
	/**
	 * Sets isPhone and isSMRZSuccess to "0" on USER rows where either one is null. The update
	 * matches by username, so every row sharing that name is changed. Both columns are written
	 * even when only one is null.
	 */
	private void doSpecialActionToNewColumn() {
		db = dbDatabaseHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME_Normal, null); 
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			int isPhoneIndex = cursor.getColumnIndex("isPhone");
			int isSMRZSuccessIndex = cursor.getColumnIndex("isSMRZSuccess");
			
			String isPhone = cursor.getString(isPhoneIndex);
			String isSMRZSuccess = cursor.getString(isSMRZSuccessIndex);
			if(isPhone == null || isSMRZSuccess == null) {
				db.execSQL("update " + TABLE_NAME_Normal + " set " + "isPhone" + "=? , " + "isSMRZSuccess" + "=? where " + "username" + "=?", 
					new Object[]{"0","0",cursor.getString(cursor.getColumnIndex("username"))});
			}
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * 找出USER表中标记为临时账号的记录：用户名长度为32的临时账号直接删除，
	 * 其它账号更新为非临时账号并刷新logintime
	 */
	private void handleOldTourist() {
		// Rows are first copied into a list and the cursor is closed before any delete or update
		// runs against the same table.
		db = dbDatabaseHelper.getWritableDatabase();
		List<DaldaRaUserInfo> userInfoList = new ArrayList<DaldaRaUserInfo>();
		
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME_Normal + " where isTourist=?", new String[]{"1"}); 
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			int usernameIndex = cursor.getColumnIndex("username");
			int passwordIndex = cursor.getColumnIndex("password");
			int loginTimeIndex = cursor.getColumnIndex("loginTime");
			int isTouristIndex = cursor.getColumnIndex("isTourist");
			int isBindIndex = cursor.getColumnIndex("isBind");
			int isPhoneIndex = cursor.getColumnIndex("isPhone");
			int isSMRZSuccessIndex = cursor.getColumnIndex("isSMRZSuccess");
				
			String username = cursor.getString(usernameIndex);
			String password = cursor.getString(passwordIndex);
			String loginTime = cursor.getString(loginTimeIndex);
			String isTourist = cursor.getString(isTouristIndex);
			String isBind = cursor.getString(isBindIndex);
			String isPhone = cursor.getString(isPhoneIndex);
			String isSMRZSuccess = cursor.getString(isSMRZSuccessIndex);
			DaldaRaUserInfo userInfo = new DaldaRaUserInfo();
			userInfo.setUsername(username);
			userInfo.setPassword(password);
			// loginTime must hold a decimal number; otherwise parseLong throws and init stops
			// here.
			userInfo.setLogintime(Long.parseLong(loginTime));
			if (isBind.equals("1")) {
				userInfo.setBind(true);
			} else {
				userInfo.setBind(false);
			}
			if (isTourist.equals("1")) {
				userInfo.setTourist(true);
			} else {
				userInfo.setTourist(false);
			}
			if (isPhone.equals("1")) {
				userInfo.setIsPhone(true);
			} else {
				userInfo.setIsPhone(false);
			}
			if (isSMRZSuccess.equals("1")) {
				userInfo.setIsSMRZSuccess(true);
			} else {
				userInfo.setIsSMRZSuccess(false);
			}
			userInfoList.add(userInfo);
		}
		cursor.close();
		if(cursor != null && userInfoList.size() > 0) {
			for(int i = 0; i < userInfoList.size(); i++) {
				// A username of exactly 32 characters is deleted; for example, 31 characters takes
				// the else branch. Every other row is rewritten with isTourist "0", loginTime set
				// to now, and its other flags kept. Because isTourist becomes "0", a later init
				// does not match that row again.
				if(userInfoList.get(i).getUsername().length() == 32) {//临时账号
					db.delete(TABLE_NAME_Normal, "username = ?", new String[] { userInfoList.get(i).getUsername() });
				}else {//正常账号直接更新其它字段
					db.execSQL(
							"update " + TABLE_NAME_Normal + " set " + "password" + "=? , " + "loginTime" + "=? , "
									+ "isTourist" + "=? , " + "isBind" + "=? , " + "isPhone" + "=? , "
									+ "isSMRZSuccess" + "=? where " + "username" + "=?",
							new Object[] { userInfoList.get(i).getPassword(), System.currentTimeMillis() + "", "0",
									userInfoList.get(i).isBind() ? "1" : "0",
									userInfoList.get(i).isPhone() ? "1" : "0",
									userInfoList.get(i).isSMRZSuccess() ? "1" : "0", userInfoList.get(i).getUsername() });
				}
			}
		}
		
		db.close();
	}
	
	/**
	 * Changes every USER row whose username matches and stamps loginTime with the current time.
	 * When no row matches, nothing is written and no row is added.
	 */
	public void updateNormalUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isSMRZSuccess)
	{
		// Running init first guarantees that the tables and new columns exist before the update.
		init(context);
		db = dbDatabaseHelper.getWritableDatabase();
		db.execSQL("update " + TABLE_NAME_Normal + " set " + "password" + "=? , " + "loginTime" + "=? , "
				+ "isTourist" + "=? , "+ "isBind" + "=? , " + "isPhone" + "=? , " + "isSMRZSuccess" + "=? where "
				+ "username" + "=?",
			new Object[] { password, System.currentTimeMillis() + "", isTourist, isBind, isPhone, isSMRZSuccess, username });
		db.close();
	}
	
	/**
	 * Same as updateNormalUserInfo, but on the Tourist table.
	 */
	public void updateTouristUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isSMRZSuccess)
	{
		init(context);
		db = dbDatabaseHelper.getWritableDatabase();
		db.execSQL("update " + TABLE_NAME_Tourist + " set " + "password" + "=? , " + "loginTime" + "=? , "
				+ "isTourist" + "=? , "+ "isBind" + "=? , " + "isPhone" + "=? , " + "isSMRZSuccess" + "=? where "
				+ "username" + "=?",
			new Object[] { password, System.currentTimeMillis() + "", isTourist, isBind, isPhone, isSMRZSuccess, username });
		db.close();
	}
	
	/**
	 * Insert-or-update on USER. The search cursor is only a presence test: null means no row, so a
	 * new row is inserted; otherwise the cursor is closed and the row is updated, which also
	 * refreshes loginTime.
	 */
	public void addNormalUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isSMRZSuccess)
	{
		init(context);
		Cursor cursor = searchNormalUserInfoByUserName(username);	
		if (cursor == null) {
			Log.d("kxd", "not found");
			db = dbDatabaseHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("username", username);
			cv.put("password", password);
			cv.put("loginTime", System.currentTimeMillis() + "");
			cv.put("isTourist", isTourist);
			cv.put("isBind", isBind);
			cv.put("isPhone", isPhone);
			cv.put("isSMRZSuccess", isSMRZSuccess);
			db.insert(TABLE_NAME_Normal, null, cv);
			db.close();
		} else {
			Log.d("kxd", "found");
			cursor.close();
			updateNormalUserInfo(username, password, isTourist, isBind, isPhone, isSMRZSuccess);
		}
	}

	
	/**
	 * Same insert-or-update as addNormalUserInfo, on the Tourist table.
	 */
	public void addTouristUserInfo(String username, String password, String isTourist, String isBind, String isPhone, String isSMRZSuccess)
	{
		init(context);
		Cursor cursor = searchTouristUserInfoByUserName(username);	
		if (cursor == null) {
			Log.d("kxd", "not found");
			db = dbDatabaseHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("username", username);
			cv.put("password", password);
			cv.put("loginTime", System.currentTimeMillis() + "");
			cv.put("isTourist", isTourist);
			cv.put("isBind", isBind);
			cv.put("isPhone", isPhone);
			cv.put("isSMRZSuccess", isSMRZSuccess);
			db.insert(TABLE_NAME_Tourist, null, cv);
			db.close();
		} else {
			Log.d("kxd", "found");
			cursor.close();
			updateTouristUserInfo(username, password, isTourist, isBind, isPhone, isSMRZSuccess);
		}
	}
	
	/**
	 * Insert-only into USER with the caller's loginTime, so imported accounts keep their old
	 * timestamps. A row already present for the username is left unchanged.
	 */
	public void addUserInfoFromXml(String username, String password, String loginTime, String isTourist, String isBind, String isPhone, String isSMRZSuccess)
	{
		init(context);
		Cursor cursor = searchNormalUserInfoByUserName(username);	
		if (cursor == null) {
			Log.d("kxd", "not found");
			db = dbDatabaseHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("username", username);
			cv.put("password", password);
			cv.put("loginTime", loginTime);
			cv.put("isTourist", isTourist);
			cv.put("isBind", isBind);
			cv.put("isPhone", isPhone);
			cv.put("isSMRZSuccess", isSMRZSuccess);
			db.insert(TABLE_NAME_Normal, null, cv);
			db.close();
		} else {
			Log.d("kxd", "found");
			cursor.close();
		}
	}
	
	/**
	 * Returns true only when both tables have zero rows. Tourist is queried only when USER is
	 * empty; for example, USER with 0 rows and Tourist with 2 rows gives false.
	 */
	public boolean checkTableIsEmpty() {
		init(context);
		boolean result = false;
		db = dbDatabaseHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME_Normal, null); 
		// The empty loop just walks the cursor. The result comes from getCount below.
		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
		}
		db.close();
		if(cursor.getCount() == 0) {
			result = true;
			Log.d("kxd", "checkTableIsEmpty user表中没有数据");
			cursor.close();
			db = dbDatabaseHelper.getWritableDatabase();
			cursor = db.rawQuery("select * from " + TABLE_NAME_Tourist, null); 
			for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			}
			db.close();
			if(cursor.getCount() == 0) {
				result = true;
				Log.d("kxd", "checkTableIsEmpty Tourist表中没有数据");
			}else {
				result = false;
				Log.d("kxd", "checkTableIsEmpty Tourist表中有数据, count = " + cursor.getCount());
			}
		}else {
			result = false;
			Log.d("kxd", "checkTableIsEmpty user表中有数据, count = " + cursor.getCount());
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Converts each USER row into a DaldaRaUserInfo; a flag is true only for the text "1", and any
	 * other text gives false.
	 */
	public List<DaldaRaUserInfo> getAllNormalUserInfo()
	{
		init(context);
		List<DaldaRaUserInfo> userInfoList = new ArrayList<DaldaRaUserInfo>();
		db = dbDatabaseHelper.getWritableDatabase();
		Cursor userCursor = db.rawQuery("select * from " + TABLE_NAME_Normal, null); 
		for(userCursor.moveToFirst();!userCursor.isAfterLast();userCursor.moveToNext()){
			int usernameIndex = userCursor.getColumnIndex("username");
			int passwordIndex = userCursor.getColumnIndex("password");
			int loginTimeIndex = userCursor.getColumnIndex("loginTime");
			int isTouristIndex = userCursor.getColumnIndex("isTourist");
			int isBindIndex = userCursor.getColumnIndex("isBind");
			int isPhoneIndex = userCursor.getColumnIndex("isPhone");
			int isSMRZSuccessIndex = userCursor.getColumnIndex("isSMRZSuccess");
				
			String username = userCursor.getString(usernameIndex);
			String password = userCursor.getString(passwordIndex);
			String loginTime = userCursor.getString(loginTimeIndex);
			String isTourist = userCursor.getString(isTouristIndex);
			String isBind = userCursor.getString(isBindIndex);
			String isPhone = userCursor.getString(isPhoneIndex);
			String isSMRZSuccess = userCursor.getString(isSMRZSuccessIndex);
			DaldaRaUserInfo userInfo = new DaldaRaUserInfo();
			userInfo.setUsername(username);
			userInfo.setPassword(password);
			userInfo.setLogintime(Long.parseLong(loginTime));
			if (isBind.equals("1")) {
				userInfo.setBind(true);
			} else {
				userInfo.setBind(false);
			}
			if (isTourist.equals("1")) {
				userInfo.setTourist(true);
			} else {
				userInfo.setTourist(false);
			}
			if (isPhone.equals("1")) {
				userInfo.setIsPhone(true);
			} else {
				userInfo.setIsPhone(false);
			}
			if (isSMRZSuccess.equals("1")) {
				userInfo.setIsSMRZSuccess(true);
			} else {
				userInfo.setIsSMRZSuccess(false);
			}
			userInfoList.add(userInfo);
		}		
		db.close();
		
		// An empty table gives null, not an empty list, so callers must check for null.
		if(userCursor.getCount() == 0) {
			Log.d("kxd", "getAllUserInfo 表中没有数据");
			userInfoList = null;
		}else {
			Log.d("kxd", "getAllUserInfo 表中有数据, count = " + userCursor.getCount());
		}
		userCursor.close();
		
		return userInfoList;
	}
	
	/**
	 * Returns the USER rows followed by the Tourist rows in one list. For example, 2 normal rows
	 * and 1 tourist row give 3 entries, with the USER rows at indexes 0 and 1.
	 */
	public List<DaldaRaUserInfo> getAllUserInfo()
	{
		init(context);
		List<DaldaRaUserInfo> userInfoList = new ArrayList<DaldaRaUserInfo>();
		db = dbDatabaseHelper.getWritableDatabase();
		Cursor userCursor = db.rawQuery("select * from " + TABLE_NAME_Normal, null); 
		for(userCursor.moveToFirst();!userCursor.isAfterLast();userCursor.moveToNext()){
			int usernameIndex = userCursor.getColumnIndex("username");
			int passwordIndex = userCursor.getColumnIndex("password");
			int loginTimeIndex = userCursor.getColumnIndex("loginTime");
			int isTouristIndex = userCursor.getColumnIndex("isTourist");
			int isBindIndex = userCursor.getColumnIndex("isBind");
			int isPhoneIndex = userCursor.getColumnIndex("isPhone");
			int isSMRZSuccessIndex = userCursor.getColumnIndex("isSMRZSuccess");
				
			String username = userCursor.getString(usernameIndex);
			String password = userCursor.getString(passwordIndex);
			String loginTime = userCursor.getString(loginTimeIndex);
			String isTourist = userCursor.getString(isTouristIndex);
			String isBind = userCursor.getString(isBindIndex);
			String isPhone = userCursor.getString(isPhoneIndex);
			String isSMRZSuccess = userCursor.getString(isSMRZSuccessIndex);
			DaldaRaUserInfo userInfo = new DaldaRaUserInfo();
			userInfo.setUsername(username);
			userInfo.setPassword(password);
			userInfo.setLogintime(Long.parseLong(loginTime));
			if (isBind.equals("1")) {
				userInfo.setBind(true);
			} else {
				userInfo.setBind(false);
			}
			if (isTourist.equals("1")) {
				userInfo.setTourist(true);
			} else {
				userInfo.setTourist(false);
			}
			if (isPhone.equals("1")) {
				userInfo.setIsPhone(true);
			} else {
				userInfo.setIsPhone(false);
			}
			if (isSMRZSuccess.equals("1")) {
				userInfo.setIsSMRZSuccess(true);
			} else {
				userInfo.setIsSMRZSuccess(false);
			}
			userInfoList.add(userInfo);
		}		
		db.close();
		
		db = dbDatabaseHelper.getWritableDatabase();
		// Tourist rows go through the same conversion as USER rows, including parseLong on
		// loginTime.
		Cursor touristCursor = db.rawQuery("select * from " + TABLE_NAME_Tourist, null); 
		for(touristCursor.moveToFirst();!touristCursor.isAfterLast();touristCursor.moveToNext()){
			int usernameIndex = touristCursor.getColumnIndex("username");
			int passwordIndex = touristCursor.getColumnIndex("password");
			int loginTimeIndex = touristCursor.getColumnIndex("loginTime");
			int isTouristIndex = touristCursor.getColumnIndex("isTourist");
			int isBindIndex = touristCursor.getColumnIndex("isBind");
			int isPhoneIndex = touristCursor.getColumnIndex("isPhone");
			int isSMRZSuccessIndex = touristCursor.getColumnIndex("isSMRZSuccess");
				
			String username = touristCursor.getString(usernameIndex);
			String password = touristCursor.getString(passwordIndex);
			String loginTime = touristCursor.getString(loginTimeIndex);
			String isTourist = touristCursor.getString(isTouristIndex);
			String isBind = touristCursor.getString(isBindIndex);
			String isPhone = touristCursor.getString(isPhoneIndex);
			String isSMRZSuccess = touristCursor.getString(isSMRZSuccessIndex);
			DaldaRaUserInfo userInfo = new DaldaRaUserInfo();
			userInfo.setUsername(username);
			userInfo.setPassword(password);
			userInfo.setLogintime(Long.parseLong(loginTime));
			if (isBind.equals("1")) {
				userInfo.setBind(true);
			} else {
				userInfo.setBind(false);
			}
			if (isTourist.equals("1")) {
				userInfo.setTourist(true);
			} else {
				userInfo.setTourist(false);
			}
			if (isPhone.equals("1")) {
				userInfo.setIsPhone(true);
			} else {
				userInfo.setIsPhone(false);
			}
			if (isSMRZSuccess.equals("1")) {
				userInfo.setIsSMRZSuccess(true);
			} else {
				userInfo.setIsSMRZSuccess(false);
			}
			userInfoList.add(userInfo);
		}		
		db.close();
		
		// null is returned only when both tables are empty. A single non-empty table still yields
		// a list.
		if(userCursor.getCount() == 0 && touristCursor.getCount() == 0) {
			Log.d("kxd", "getAllUserInfo 表中没有数据");
			userInfoList = null;
		}else {
			Log.d("kxd", "getAllUserInfo 表中有数据, count = " + userCursor.getCount() + "," + touristCursor.getCount());
		}
		userCursor.close();
		touristCursor.close();
		
		return userInfoList;
	}
	
	/**
	 * Returns a cursor on the first matching USER row, or null when there is none. The loop body
	 * returns on its first pass, so it acts as a test for whether any row matched. Callers in this
	 * class only test the result for null and then close it.
	 */
	public Cursor searchNormalUserInfoByUserName(String username) {
		init(context);
		db = dbDatabaseHelper.getWritableDatabase();

		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME_Normal + " where username=?", new String[]{username});

		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			db.close();
			return cursor;
		}
		db.close();
		return null;
	}
	
	/**
	 * Same lookup as searchNormalUserInfoByUserName, on the Tourist table.
	 */
	public Cursor searchTouristUserInfoByUserName(String username) {
		init(context);
		db = dbDatabaseHelper.getWritableDatabase();

		Cursor cursor = db.rawQuery("select * from " + TABLE_NAME_Tourist + " where username=?", new String[]{username});

		for(cursor.moveToFirst();!cursor.isAfterLast();cursor.moveToNext()){
			db.close();
			return cursor;
		}
		db.close();
		return null;
	}
	
	/**
	 * Removes every USER row with this username. No match is a no-op.
	 */
	public void deleteUserInfo(String username)
	{
		init(context);
		db = dbDatabaseHelper.getWritableDatabase();
		db.delete(TABLE_NAME_Normal, "username = ?", new String[] { username });
		db.close();
	}
	
	/**
	 * Removes every Tourist row with this username.
	 */
	public void deleteTouristUserInfo(String username)
	{
		init(context);
		db = dbDatabaseHelper.getWritableDatabase();
		db.delete(TABLE_NAME_Tourist, "username = ?", new String[] { username });
		db.close();
	}
	
	/**
	 * LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
	 * getColumnIndex returning -1 means the column is absent. Any exception, such as a missing
	 * table, also reports it as absent.
	 */
	private boolean checkColumnExist(String colName) {
		boolean result =false;
		Cursor cursor = null;
		try{
			String sql = "SELECT * FROM " + TABLE_NAME_Normal + " LIMIT 0";
			cursor = db.rawQuery(sql, null);
			result = (cursor != null && cursor.getColumnIndex(colName) != -1);
		}catch (Exception e) {
			result = false;
		}finally{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * The column name is concatenated into the SQL, so only the fixed names passed from init reach
	 * it. The database must already be open.
	 */
	private void addColumnToTable(String colName) {
		String sql = "alter table "
				+ TABLE_NAME_Normal
				+ " add " + colName + " text default 0";
		db.execSQL(sql);
	}
	
	/**
	 * Imports accounts from older storage, and runs only when the database was just created. The
	 * LittleSDKAllUser preferences hold one JSON string per key, each imported as a normal account
	 * with every flag "0". Then the LittleSDKUser preferences hold one encrypted account; when
	 * they have no username, a JSON file on external storage is read instead.
	 */
	private void readLocalUserInfoFromSharedPreferences() {
		//读老版本的存储文件
	    File oldfile = new File(context.getApplicationInfo().dataDir + "/shared_prefs/LittleSDKAllUser.xml");
		if (oldfile.exists()) {
			Log.d("kxd", "LittleSDKAllUser exist");
			SharedPreferences oldsp = context.getSharedPreferences("LittleSDKAllUser", Context.MODE_PRIVATE);
			Map<String, ?> MapList = oldsp.getAll();
			if (!MapList.isEmpty()) {
				Iterator<String> iter = MapList.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					// Each value is expected to be a JSON string with username, password and a
					// numeric logintime. A JSONException skips only that entry.
					String jsonStr = (String) MapList.get(key);
					try {
						JSONObject jsonObject = new JSONObject(jsonStr);
						String username = jsonObject.getString("username");
						String password = jsonObject.getString("password");
						// The long is turned back into text to match the loginTime column.
						String logintime = jsonObject.getLong("logintime") + "";
						addUserInfoFromXml(username, password, logintime, "0", "0", "0", "0");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}else {
			Log.d("kxd", "LittleSDKAllUser not exist");
		}
		
		//读新版本的存储
		SharedPreferences sharedPreferences = context.getSharedPreferences("LittleSDKUser", Context.MODE_PRIVATE);
		// A missing or empty username means these preferences hold no account, so the external
		// file is tried instead.
		if(!"".equals(sharedPreferences.getString("username", ""))) {
			String isBind = "0";
			if(sharedPreferences.getBoolean("bind", false)) {
				isBind = "1";
			}
			// Username and password are decrypted before insertion, and isTourist is "1". The
			// outer init runs handleOldTourist right after this import, so the row is deleted when
			// its decoded name has 32 characters, or otherwise becomes a normal account with
			// loginTime reset.
			addUserInfoFromXml(aes_decode(sharedPreferences.getString("username", "")), aes_decode(sharedPreferences.getString("password", "")), sharedPreferences.getLong("logintime", 0)+"", "1", isBind, "0", "0");
		}else {
			File tPath = getHardwarePath();
			if(tPath.exists()) {
				try (FileInputStream fin = new FileInputStream(tPath)) {
					// The file is read into one buffer sized by available() and parsed as UTF-8
					// JSON. An empty file imports nothing.
					int length = fin.available();
					if(length > 0) {
						byte[] buffer = new byte[length];
						fin.read(buffer);
						String res = new String(buffer, "UTF-8");
						JSONObject jsonObject = new JSONObject(res);
						// A bind value equal to the text "true" gives isBind "1"; anything else
						// gives "0". Any exception here, from a bad read, bad JSON or a missing
						// key, is caught, and nothing is imported.
						if(jsonObject.getString("bind").equals("true")) {
							addUserInfoFromXml(aes_decode(jsonObject.getString("username")), aes_decode(jsonObject.getString("password")), jsonObject.getString("logintime"), "1", "1", "0", "0");
						}else {
							addUserInfoFromXml(aes_decode(jsonObject.getString("username")), aes_decode(jsonObject.getString("password")), jsonObject.getString("logintime"), "1", "0", "0", "0");
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds a DaldaRaAES with a fixed key on each call and returns InvCipher of the input.
	 */
	private String aes_decode(String src) {
		DaldaRaAES aes = new DaldaRaAES("AES_KEY_PLACEHOLDER");
		return aes.InvCipher(src);
	}
	
	/**
	 * The path sits under the external storage root. Its three directory names and its file name
	 * are upper-case MD5 values of fixed words, with .xml appended to the file name. Missing
	 * directories are created even though the caller only reads. The doubled slash before the file
	 * name is collapsed by java.io.File.
	 */
	private File getHardwarePath() {
		String cn = DaldaRaMD5.upperCaseMd5("cn");
		String gamegod = DaldaRaMD5.upperCaseMd5("gamegod");
		String littlesdk = DaldaRaMD5.upperCaseMd5("littlesdk");
		String Username = DaldaRaMD5.upperCaseMd5("username");
		String		path = Environment.getExternalStorageDirectory()
					.toString()	+ "/" + cn + "/" + gamegod + "/" + littlesdk + "/";
		File tPath = new File(path);
		if(!tPath.exists()) {
			tPath.mkdirs();
		}
	    return new File(path + "/" + Username + ".xml");
	}
}
