package com.daldara.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.daldara.interfaces.DaldaRaCommonResult;
import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaMD5;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.tools.UserDBManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DaldaRaUtils {

	/**
	 * 写入本地配置文件
	 * 
	 * @param context
	 * @param filename
	 * @param key
	 * @param value
	 */
	public static void writeSharePreferenceFile(Context context,
			String filename, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 读取本地配置文件
	 * 
	 * @param context
	 * @param filename
	 * @param key
	 */
	public static String readSharePreferenceFile(Context context,
			String filename, String key) {
		SharedPreferences preferences = context.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		return preferences.getString(key, "0");
	}

	/**
	 * 注册
	 * @param username
	 * @param password
	 * @param cb
	 */
	public static void register(String username, String password, final DaldaRaCommonResult cb){
		
		String clientId = DaldaRaImp.instance().getAppKey();
		String imei = DaldaRaImp.instance().getImei();
		String privateKey = DaldaRaImp.instance().getAppPrivateKey();
		String channel = DaldaRaImp.instance().getAppChannel();
		password = DaldaRaMD5.upperCaseMd5(password);
		String sign = privateKey + "channel" + channel + "client_id" + clientId + "imei" +imei  + "password" + password + "username" + username;
		sign = DaldaRaMD5.upperCaseMd5(sign);
		DaldaRaWebApi.getInstance().daldaraRegister(username, password, imei, channel, clientId, "V3.9.2", sign, new DaldaRaWebResult() {

			@Override
			public void result(String res) {	
				if(null != res || res != ""){
					try {
						JSONObject json = new JSONObject(res);  
						if(json.has("error")){ 
							cb.onFailed(json.getString("error"));
						}else
							cb.onSuccess(json.toString());
					} catch (JSONException e) {
						e.printStackTrace();
						cb.onFailed("json_error");
					}
				}
					
			}
			
		});
		
	}
	
	/**
	 * 登录
	 * @param username
	 * @param password
	 * @param isTourist 游客账号的密码不再做MD5
	 * @param cb
	 */
	public static void sjLogin(String username, String password, boolean isTourist, final DaldaRaCommonResult cb) {
		
		String clientId = DaldaRaImp.instance().getAppKey();
		String imei = DaldaRaImp.instance().getImei();
		String privateKey = DaldaRaImp.instance().getAppPrivateKey();
		String channel = DaldaRaImp.instance().getAppChannel();
		String sign;
		String md5password = password;
		if (isTourist) {
			sign = privateKey + "channel" + channel + "client_id" + clientId + "imei" +imei  + "password" + password	+ "username" + username;
		} else {
			md5password = DaldaRaMD5.upperCaseMd5(password);
			sign = privateKey + "channel" + channel + "client_id" + clientId + "imei" +imei  + "password" + md5password	+ "username" + username;
		}
		sign = DaldaRaMD5.upperCaseMd5(sign);
		
		
		DaldaRaWebApi.getInstance().daldaraLogin(username, md5password, imei, channel, clientId, "V3.9.2", sign, new DaldaRaWebResult() {

			@Override
			public void result(String res) {	

				try {
					JSONObject json = new JSONObject(res);  
					if(json.has("error")){ 
						cb.onFailed(json.getString("error"));
					}else{
						
						try {
							DaldaRaWebApi.getInstance().daldaraLoginToken(DaldaRaImp.instance().getAppKey(), json.getString("code"), new DaldaRaWebResult(){
								  @Override
								  public void result(String res1) {
									try {
										JSONObject json1 = new JSONObject(res1);
										Log.d("kxd", "accessToken error = " + json1.has("error"));
										if (!json1.has("error")) {
											Log.d("kxd", "accessToken 1 received");
											
											try {
												DaldaRaWebApi.getInstance().daldaraUserMe(json1.getString("access_token"), new DaldaRaWebResult(){
													@Override
													public void result(String res2) {
														try {
															JSONObject json = new JSONObject(res2);	
															if (!json.has("error")) {
																JSONObject jsonObject = new JSONObject();
																jsonObject.put("userid", json.getString("id"));
																jsonObject.put("accesstoken", json1.getString("access_token"));
																jsonObject.put("username", json.getString("name"));
																jsonObject.put("isbindphone", json.optString("isbindphone"));
																jsonObject.put("isidentity", json.optString("isidentity"));
																cb.onSuccess(jsonObject.toString());
															} else {
																cb.onFailed(json.getString("error"));
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
												Log.d("aa", e.getMessage());
											}
										} else {
											cb.onFailed(json1.getString("error"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});	
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("aa", e.getMessage());
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			
		});
		
	}
	
	/**
	 * 手机号码密码登录
	 * @param ac
	 * @param phoneNum
	 * @param password
	 * @param cb
	 */
	public static void loginByPhoneAndPwd(Activity ac, String phoneNum, String password, final DaldaRaCommonResult cb){

		String md5password = password;
		String clientId = DaldaRaImp.instance().getAppKey();
		String imei = DaldaRaImp.instance().getImei();
		String privateKey = DaldaRaImp.instance().getAppPrivateKey();
		String channel = DaldaRaImp.instance().getAppChannel();
		String sign = privateKey + "channel" + channel + "client_id" + clientId + "imei" +imei  + "password" + md5password + "phone" + phoneNum;
		sign = DaldaRaMD5.upperCaseMd5(sign);
		
		DaldaRaWebApi.getInstance().daldaraLoginByPhoneAndPwd(phoneNum, password, ac.getPackageName(), sign, new DaldaRaWebResult() {
			
			@Override
			public void result(String res) {
				Log.e("kxd","phoneLogin res = " + res);
				try {
					JSONObject json = new JSONObject(res);  
					if(json.has("error")){ 
						cb.onFailed(json.getString("error"));
					}else{
						
						try {
							DaldaRaWebApi.getInstance().daldaraLoginToken(DaldaRaImp.instance().getAppKey(), json.getString("code"), new DaldaRaWebResult(){
								  @Override
								  public void result(String res1) {
									try {
										JSONObject json1 = new JSONObject(res1);
										Log.d("kxd", "phoneLogin accessToken error = " + json1.has("error"));
										if (!json1.has("error")) {
											Log.d("kxd", "phoneLogin accessToken 1 received");
											
											try {
												DaldaRaWebApi.getInstance().daldaraUserMe(json1.getString("access_token"), new DaldaRaWebResult(){
													@Override
													public void result(String res2) {
														try {
															Log.d("kxd", "phoneLogin res2 = " + res2);
															JSONObject json = new JSONObject(res2);	
															if (!json.has("error")) {
																JSONObject jsonObject = new JSONObject();
																jsonObject.put("userid", json.getString("id"));
																jsonObject.put("accesstoken", json1.getString("access_token"));
																jsonObject.put("username", json.getString("name"));
																jsonObject.put("isbindphone", json.optString("isbindphone"));
																jsonObject.put("isidentity", json.optString("isidentity"));
																cb.onSuccess(jsonObject.toString());
															} else {
																cb.onFailed(json.getString("error"));
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
												Log.d("aa", e.getMessage());
											}
										} else {
											cb.onFailed(json1.getString("error"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});	
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("aa", e.getMessage());
						}
					}
				
					
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
		});
	}
	
	/**
	 * 手机号码验证码登录
	 * @param ac
	 * @param phoneNum
	 * @param code
	 * @param cb
	 */
	public static void loginByPhoneAndCode(Activity ac, String phoneNum, String code, final DaldaRaCommonResult cb){
		String clientId = DaldaRaImp.instance().getAppKey();
		String imei = DaldaRaImp.instance().getImei();
		String privateKey = DaldaRaImp.instance().getAppPrivateKey();
		String channel = DaldaRaImp.instance().getAppChannel();
		String sign = privateKey + "channel" + channel + "client_id" + clientId + "imei" +imei + "phone" + phoneNum + "token" + code;
		sign = DaldaRaMD5.upperCaseMd5(sign);
		
		DaldaRaWebApi.getInstance().daldaraPhoneLoginByCode(phoneNum, code, ac.getPackageName(), sign, new DaldaRaWebResult() {
			
			@Override
			public void result(String res) {
				Log.e("kxd","phoneLogin res = " + res);
				try {
					JSONObject json = new JSONObject(res);  
					if(json.has("error")){ 
						cb.onFailed(json.getString("error"));
					}else{
						
						try {
							DaldaRaWebApi.getInstance().daldaraLoginToken(DaldaRaImp.instance().getAppKey(), json.getString("code"), new DaldaRaWebResult(){
								  @Override
								  public void result(String res1) {
									try {
										JSONObject json1 = new JSONObject(res1);
										Log.d("kxd", "phoneLogin accessToken error = " + json1.has("error"));
										if (!json1.has("error")) {
											Log.d("kxd", "phoneLogin accessToken 1 received");
											
											try {
												DaldaRaWebApi.getInstance().daldaraUserMe(json1.getString("access_token"), new DaldaRaWebResult(){
													@Override
													public void result(String res2) {
														try {
															Log.d("kxd", "phoneLogin res2 = " + res2);
															JSONObject json = new JSONObject(res2);	
															if (!json.has("error")) {
																JSONObject jsonObject = new JSONObject();
																jsonObject.put("userid", json.getString("id"));
																jsonObject.put("accesstoken", json1.getString("access_token"));
																jsonObject.put("username", json.getString("name"));
																jsonObject.put("isbindphone", json.optString("isbindphone"));
																jsonObject.put("isidentity", json.optString("isidentity"));
																cb.onSuccess(jsonObject.toString());
															} else {
																cb.onFailed(json.getString("error"));
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												});
											} catch (Exception e) {
												e.printStackTrace();
												Log.d("aa", e.getMessage());
											}
										} else {
											cb.onFailed(json1.getString("error"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});	
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("aa", e.getMessage());
						}
					}
				
					
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
		});
	}
	

	/**
	 * 保存账号到相册
	 * @param activity
	 * @param type
	 * @param toastMsg
	 * @param layoutId
	 */
	public static void saveAccountPic(Activity activity, String type, String toastMsg, String layoutId) {

		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String filename = "sjhy_" + type + "_" + formatter.format(curDate) + ".png";
		String sdfile = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/" + filename;
		View rootView = activity.findViewById(activity.getResources().getIdentifier(layoutId, "id", activity.getPackageName()));
		Bitmap newb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newb);
		rootView.draw(canvas);//View 重绘视图到 Canvas 
		File file = new File(sdfile);
		FileOutputStream f;
		try {
			f = new FileOutputStream(file);
			newb.compress(Bitmap.CompressFormat.PNG, 100, f);
			Toast.makeText(activity, type+"成功！" +
					"帐号信息截图已保存到相册中，" +
					"帐号丢失可以查看截图找回，请妥善保管!\n" +
					"为了您的帐号安全，请前往个人中心绑定手机和邮箱！",Toast.LENGTH_LONG).show();
			try {
				MediaStore.Images.Media.insertImage(activity.getContentResolver(),file.getAbsolutePath(), filename, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			Uri uri = Uri.fromFile(file);
			activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * DP转换为PX
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int Dp2Px(Context context, float dp) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dp * scale + 0.5f);  
    }  
  
	/**
	 * PX转换为DP
	 * @param context
	 * @param px
	 * @return
	 */
	public static int Px2Dp(Context context, float px) {  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (px / scale + 0.5f);  
    }
	
	public static String timeStampToDate(long timeStamp, String format) {
		String formatStr;
		if (format != null && !format.isEmpty())
			formatStr = format;
		else
			formatStr = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
		Date outDate = new Date(timeStamp);
		return sdf.format(outDate);
	}
	
	/**
	 * 检查文件是否存在
	 * @param path 为空时默认为外部存储目录下的 sjsdk/
	 * @param filename
	 * @return
	 */
	public static boolean checkFileExist(String path, String filename) {
		if (path.equals(""))
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
				   + "/sjsdk/";
		File dbp = new File(path + filename);
		if (dbp.exists())
			return true;
		return false;
	}
	
	/**
	 * 创建文件
	 * @param path
	 * @param filename
	 */
	public static void createFile(String path, String filename) {
		if (path.equals(""))
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
				   + "/sjsdk/";
		File dbp = new File(path + filename);
		if (!dbp.exists()) {
			try {
				dbp.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 检查该用户是否在本设备上登录过（标记文件或本地数据库记录），
	 * 数据库中有记录但缺少标记文件时补建标记文件
	 * @param username
	 * @return
	 */
	public static boolean checkUserLoginOnThisDevice(String username) {
		if (checkFileExist("", username))
			return true;
		else {
			if (UserDBManager.getInstance().searchNormalUserInfoByUserName(username) != null ||
				UserDBManager.getInstance().searchTouristUserInfoByUserName(username) != null) {
				createFile("", username);
				return true;
			}
		}
		return false;
	}
	
	public static void showToastMsg(final Activity activity, final int msgId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msgId, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public static void showToastMsg(final Activity activity, final String msg, final int time) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, time).show();
			}
		});
	}
	
}
