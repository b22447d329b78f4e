/*
 * Collects a nickname, password and game server choice, stores them in a private preferences file
 * on request, and launches the bot by copying the chosen values into static fields of BotService
 * before sending it a "start" and then a "connect" intent and opening BotActivity. onCreate loads
 * saved options into BotService, starts two background HTTP checks (update and notice), and on
 * first run walks the user through a chain of dialogs: language, IMEI notice, permission request,
 * terms and battery optimisation. Each connect first flips a coin between an interstitial ad, a
 * separate AdActivity and a direct start. Only the interstitial close and the direct branch start
 * the bot.
 */
package ru.pririnix.rakdroid;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends android.support.v7.app.AppCompatActivity
{

	/**
	 * The four input views are bound in onCreate right after setContentView and stay null before
	 * that; every later listener relies on them being set.
	 */
	EditText nickNameField = null;
	EditText passwordField = null;
	Spinner serverSpinner = null;
	CheckBox saveSettingsCheckBox = null;
	/**
	 * adminListButton and accountsListButton are looked up only after the first-run block of
	 * onCreate, so they are null while that block runs. The dialog handlers that relabel them fire
	 * on clicks, after onCreate has returned.
	 */
	Button adminListButton;


	/**
	 * Values handed over from another screen through these static fields. onResume applies them
	 * once, when pendingNickName is non-empty, and then clears the strings. As a byte, the index
	 * can hold 0 to 127, which covers the 42 positions the connect switch handles.
	 */
	public static byte   pendingServerIndex;
	public static String pendingIp = "";
	public static String pendingNickName = "";
	public static String pendingPassword = "";


	/**
	 * Text of the custom server entry in the form "dotted IPv4 address:four-digit port". It is
	 * filled from the dialog, from saved preferences or from pendingIp, and is parsed only when
	 * connecting with the last spinner entry selected.
	 */
	private String customIp = "";

	/**
	 * True means Russian. It is loaded from preferences with a default of true and changed by the
	 * first-run picker. The dialogs, the two web requests and BotService.setLang read it.
	 */
	public static boolean isRussian;
	/**
	 * Empty until READ_PHONE_STATE is granted and the identifier is read from TelephonyManager. It
	 * becomes "access_denied" when the permission answer is a refusal or reading throws.
	 */
	public static         String  deviceId = "";
	/**
	 * A single interstitial is reused for every connect and reloaded after each close, so the next
	 * connect can show it.
	 */
	com.google.android.gms.ads.InterstitialAd interstitialAd;
	Button accountsListButton;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The ads SDK is initialised first, ahead of super.onCreate and the first loadAdRequest
		// call further down.
		com.google.android.gms.ads.MobileAds.initialize(this.getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Closing the interstitial is one of the three ways a connect goes on. This listener holds
		// the same start sequence as the direct branch of the connect handler, and the two must be
		// kept alike.
		interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener()
		{
			@Override
			public void onAdClosed()
			{
				// The next ad is requested before the bot starts. The start sequence then clears
				// log buffer slot 0, sends "start" and then "connect" with id 0 to BotService, and
				// opens BotActivity. The slot index and the id are both 0.
				loadAdRequest();
				BotService.logBuffer[0] = new StringBuffer(512);
				Intent botServiceIntent = new Intent(MainActivity.this, BotService.class);
				botServiceIntent.setAction("start");
				startService(botServiceIntent);
				botServiceIntent = new Intent(MainActivity.this, BotService.class);
				botServiceIntent.setAction("connect");
				botServiceIntent.putExtra("id", 0);
				startService(botServiceIntent);

				Intent botActivityIntent = new Intent(MainActivity.this, BotActivity.class);
				startActivity(botActivityIntent);

			}
		});
		loadAdRequest();


		final Button connectButton = (Button) findViewById(R.id.button);
		nickNameField = (EditText) findViewById(R.id.editText);
		passwordField = (EditText) findViewById(R.id.editText2);
		serverSpinner = (Spinner) findViewById(R.id.spinner);
		saveSettingsCheckBox = (CheckBox) findViewById(R.id.checkBox);


		// Only the last entry of R.array.serverList, the custom address row, opens a dialog.
		// Picking any other entry leaves customIp untouched.
		serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View arg0, int position, long id)
			{
				// For example, with 42 entries the custom row is position 41, the same index the
				// connect switch treats as custom.
				if (position == getResources().getStringArray(R.array.serverList).length - 1) // Если выбрана кастомная строка
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					LayoutInflater inflater = getLayoutInflater();
					View v = inflater.inflate(R.layout.some_ip_layout, null);
					final EditText myIP = (EditText) v.findViewById(R.id.editTextSomeIP);
					// The dialog is pre-filled with the current customIp, so an earlier address
					// can be edited instead of retyped.
					myIP.setText(customIp);
					builder.setView(v).setCancelable(false).setPositiveButton("ОК", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, int id)
						{
							// customIp takes the typed text before it is checked. An invalid entry
							// therefore stays in it and is rejected again by the same pattern when
							// connecting.
							customIp = myIP.getText().toString();
							// Each octet alternative accepts 0 to 255, and the port must be
							// exactly four digits. An address with port 7777 passes. Port 80 (two
							// digits), 27015 (five digits) or any octet of 256 fails the whole
							// match.
							Pattern ipPort = Pattern.compile("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)[:][0-9]{4}$");
							Matcher match = ipPort.matcher(customIp);

							// On a mismatch only a toast appears and customIp keeps the rejected
							// text.
							if (!match.matches())
								Toast.makeText(MainActivity.this, "IP введён неверно, сохранения не были изменены", Toast.LENGTH_SHORT).show();
							else
								dialog.cancel();

						}
					});
					builder.show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{

			}
		});

		// All settings live in the private "settings" file. These reads copy them into static
		// BotService fields before anything is started, and the second argument of each get call
		// is the value used on a first run.
		final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		boolean saveSettingsFlag = prefs.getBoolean("saveSettings", false);
		BotService.referName = prefs.getString("refer_name", "sampleuser");
		BotService.mail = prefs.getString("mail_refer", "sampleuser@mail.example");
		BotService.bNotifyIfDisconnect = prefs.getBoolean("nid", false);
		BotService.bReconnectIfDisconnect = prefs.getBoolean("rid", true);
		BotService.bNotifyIfLostConnection = prefs.getBoolean("nilc", false);
		BotService.bReconnectIfLostConnection = prefs.getBoolean("rilc", true);
		BotService.fCoordDist = prefs.getFloat("coord_dist", 100.0f);
		BotService.iCoordDelay = prefs.getInt("coord_delay", 3000);
		BotService.bNotifyIfAdminOnline = prefs.getBoolean("niao", false);
		BotService.bReconnectIfAdminOnline = prefs.getBoolean("riao", false);
		BotService.iAdminReconnectTime = prefs.getInt("adminReconnect", 30);
		BotService.iOtherReconnectTime = prefs.getInt("otherReconnect", 16);
		BotService.iMaxChatlogLength = prefs.getInt("chatlogLength", 512);
		// updateAction receives the same four flags and two reconnect times that were just copied
		// into BotService.
		BotService.updateAction(BotService.bNotifyIfDisconnect,
		                        BotService.bReconnectIfDisconnect,
		                        BotService.bNotifyIfLostConnection,
		                        BotService.bReconnectIfLostConnection,
		                        BotService.iAdminReconnectTime,
		                        BotService.iOtherReconnectTime);
		// The values 59 and 1 apply only when the AdvanceAAFK keys were never saved.
		BotService.updateAdvanceAAFKSettings(prefs.getInt("AdvanceAAFKStart", 59), prefs.getInt("AdvanceAAFKStop", 1));
		isRussian = prefs.getBoolean("language", true);

		// Both checks run off the main thread and show a dialog when done. The notice check sends
		// the last shown notice id (0 if none) and the update check sends the build number 56;
		// each also sends 1 for Russian or 0 otherwise.
		new NotifyCheckTask().execute(new String[]{Integer.toString(prefs.getInt("lastMsgID", 0)), Integer.toString(isRussian ? 1 : 0)});
		new UpdateCheckTask().execute(new String[]{Integer.toString(56), Integer.toString(isRussian ? 1 : 0)});

		// On a first run a chain of dialogs follows: the language picker, the IMEI notice, then
		// the terms dialog or a permission request, and after acceptance the battery optimisation
		// request. Each step opens only from the button of the step before.
		if (prefs.getBoolean("firstUse", true))
		{

			// Выбор языка
			final String[] buttonText = new String[]{"English", "Русский"};
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
			// firstUse is stored as false as soon as OK is pressed, so the picker shows only once
			// even if later steps are left open. The Exit button of the terms dialog sets it back
			// to true.
			builder.setTitle("Выберите язык/Change language").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					SharedPreferences.Editor editor;
					editor = prefs.edit();
					editor.putBoolean("firstUse", false);
					editor.putBoolean("language", isRussian);
					editor.apply();

					// The layout has already been inflated before this click, so the English
					// labels are set by hand. adminListButton and accountsListButton are bound by
					// the time this handler runs.
					if (!isRussian)
					{
						nickNameField.setHint("NickName");
						passwordField.setHint("Password");
						// Selecting the last entry picks the custom address row.
						serverSpinner.setSelection(getResources().getStringArray(R.array.serverList).length - 1);
						saveSettingsCheckBox.setText("Save settings");
						adminListButton.setText("Admin list");
						accountsListButton.setText("Accounts list");
						connectButton.setText("Connect");
					}

					dialog.cancel();

					final String imeiMessage = isRussian ? "Для привязки лицензионных ключей приложение использует IMEI. Для того, чтобы его получить необходимо разрешение на совершение и управление звонками. Если ты не собираешься использовать платные функции, разрешение можно не давать." : "The application uses IMEI to bind license keys. In order to get it you need permission to make and manage calls. If you are not going to use paid features, you can not give permission.";
					android.support.v7.app.AlertDialog.Builder imeiBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					imeiBuilder.setTitle("").setMessage(imeiMessage).setCancelable(false).setPositiveButton("ОК", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
							// If the permission is already held, the identifier is read and the
							// terms dialog follows at once. Otherwise a request with code 2 is
							// made, and onRequestPermissionsResult shows the terms dialog when the
							// answer arrives.
							if ((android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))
							{
								TelephonyManager tMgr = (TelephonyManager) MainActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
								deviceId = tMgr.getDeviceId();

								String btnAccept;
								String upperMessage;

								if (isRussian)
								{
									btnAccept = "Принять";
									upperMessage = "Внимание!\nВсе данные, кроме IMEI, вводимые Пользователем в приложении, хранятся и обрабатываются ИСКЛЮЧИТЕЛЬНО в устройстве Пользователя. Если Вы согласны с этими Условиями нажмите кнопку \"Принять\", если нет, прекратите использование приложения!";
								}
								else
								{
									btnAccept = "Accept";
									upperMessage = "Attention!\nAll data, except IMEI, entered by the user in the application, is stored and processed EXCLUSIVELY in the User device. If you agree to these Terms, click the \"Accept\" button, if not, stop using the application!";
								}

								android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
								// The dialog is cancelable, so Back or an outside tap closes it
								// without choosing either Accept or Exit.
								builder.setTitle("").setMessage(upperMessage).setCancelable(true).setNegativeButton("Exit", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
										SharedPreferences.Editor editor;
										editor = MainActivity.this.getSharedPreferences("settings", MODE_PRIVATE).edit();
										// Resetting firstUse makes the whole first-run chain
										// repeat on the next launch. onBackPressed then finishes
										// the activity.
										editor.putBoolean("firstUse", true);
										editor.apply();
										onBackPressed();
									}
								}).setPositiveButton(btnAccept, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.cancel();
										// The battery request needs API 23 or later, so older
										// versions skip it.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
										{
											String text = isRussian ? "Внимание!\nДля нормальной работы приложению требуется возможность работать в спящем режиме без экономии заряда батареии. Разреши приложению не экономить заряд батареии." : "Attention!\nFor normal operation, the application requires the ability to work in sleep mode without saving battery power. Allow the app to don`t save battery power.";
											android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
											builder.setTitle("").setMessage(text).setCancelable(false).setPositiveButton("ОК", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.cancel();

													Intent intent = new Intent();
													String packageName = MainActivity.this.getPackageName();
													PowerManager pm = (PowerManager) MainActivity.this.getSystemService(POWER_SERVICE);
													// If the app is already exempt, nothing is opened.
													// Otherwise the per-app request screen is tried
													// first, then the general settings list when no
													// activity handles it. A toast appears only when
													// neither can be opened.
													if (!pm.isIgnoringBatteryOptimizations(packageName))
													{
														intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
														intent.setData(Uri.parse("package:" + packageName));
														try
														{
															startActivity(intent);
														}
														catch (ActivityNotFoundException e)
														{
															try
															{
																intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
																startActivity(intent);
															}
															catch (ActivityNotFoundException e2)
															{
																String err = isRussian ? "Не удалось внести приложение в белый список энергопотребления, сделайте это самостоятельно в настройках телефона" : "Failed to add the application to the white list of power consumption, do it yourself in the phone settings";
																Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
															}
														}
													}
												}
											});
											builder.create().show();
										}
									}
								});
								builder.create().show();
							}
							else
								android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
						}
					});
					imeiBuilder.create().show();
				}
			}).setSingleChoiceItems(buttonText, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					isRussian = id != 0;
				}
			});
			builder.create().show();
		}
		else
		{
			// On later launches the identifier is read if the permission is held, and otherwise
			// asked for again with code 2. That answer also brings up the terms dialog, from
			// onRequestPermissionsResult.
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED))
			{
				TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tMgr.getDeviceId();
			}
			else
			{
				android.support.v4.app.ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
			}

			// Просим не ограничивать работу приложения в спящем режиме
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				Intent intent = new Intent();
				String packageName = MainActivity.this.getPackageName();
				PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
				// Any exception from this block that is not an ActivityNotFoundException shows
				// R.string.start_bs instead of the battery request.
				try
				{
					if (!pm.isIgnoringBatteryOptimizations(packageName))
					{
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + packageName));
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							try
							{
								intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
								startActivity(intent);
							}
							catch (ActivityNotFoundException e2)
							{
								String err = isRussian ? "Не удалось внести приложение в белый список энергопотребления, сделайте это самостоятельно в настройках телефона" : "Failed to add the application to the white list of power consumption, do it yourself in the phone settings";
								Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
							}

						}
					}
				}
				catch (Exception e)
				{
					Toast.makeText(MainActivity.this, R.string.start_bs, Toast.LENGTH_SHORT).show();
				}
			}
		}

		adminListButton = (Button) findViewById(R.id.button8);
		accountsListButton = (Button) findViewById(R.id.button3);

		// updateConfiguration changes the locale used for later resource lookups, such as the
		// R.string titles of the update and notice dialogs. Views that are already inflated keep
		// their text, which is why the English labels are set directly. The Russian branch only
		// switches the locale.
		if (!isRussian)
		{
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale("en");
			res.updateConfiguration(conf, dm);
			nickNameField.setHint("NickName");
			passwordField.setHint("Password");
			// English mode selects the custom entry. When saving is on, the stored selection set
			// below replaces it.
			serverSpinner.setSelection(getResources().getStringArray(R.array.serverList).length - 1);
			saveSettingsCheckBox.setText("Save settings");
			adminListButton.setText("Admin list");
			accountsListButton.setText("Accounts list");
			connectButton.setText("Connect");
		}
		else
		{

			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale("ru");
			res.updateConfiguration(conf, dm);

		}

		// The saved key string is handed to BotActivity.keys, and is empty when never saved.
		BotActivity.keys = prefs.getString("keys", "");

		// Saved values are loaded only if the save box was ticked on the last connect.
		if (saveSettingsFlag)
		{
			String nick_name = prefs.getString("nick_name", "");

			nickNameField.setText(nick_name);

			String password = prefs.getString("password", "");
			passwordField.setText(password);

			saveSettingsCheckBox.setChecked(true);

			int serverIndex = prefs.getInt("server_id", 0);

			// For example, a saved index of 45 with a 42-entry list falls back to 0.
			if (serverIndex >= getResources().getStringArray(R.array.serverList).length) // Защита от бага с отсутствием сервера из-за уменьшения количества элементов, в случае, если сервер не будет найден
				serverIndex = 0;


			serverSpinner.setSelection(serverIndex);

			// customIp is restored only when the saved server is the custom entry.
			if (serverIndex == getResources().getStringArray(R.array.serverList).length - 1)
				customIp = prefs.getString("myIP", "");
		}

		// findViewById gives null when the layout lacks an id, so listeners are attached only to
		// the views that exist.
		if (adminListButton != null)
		{
			adminListButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{// Отдельный intent для Admin List'a
					Intent botActivityIntent = new Intent(MainActivity.this, AdminListActivity.class);
					startActivity(botActivityIntent);
				}
			});
		}

		if (accountsListButton != null)
		{
			accountsListButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AccountListActivity.openedFromMain = true;
					Intent intent = new Intent(MainActivity.this, AccountListActivity.class);
					startActivity(intent);
				}
			});
		}

		if (connectButton != null)
		{
			connectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Антиклон

					if (!getApplicationContext().getPackageName().equals("r" + "u" + "." + "s" + "n" + "o" + "s" + "t" + "o" + "r" + "m" + "." + "r" + "a" + "k" + "d" + "r" + "o" + "i" + "d"))
					{
						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
						builder.setTitle("Всё-всё, хароооооош!").setCancelable(false).setMessage("AppCloner - вещь хорошая, но вы её используете для того, чтобы не скидывать разработчику на пивко и сиги.\nПлак-плак...").setPositiveButton("ОК, но бунтарский", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						}).setNegativeButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
						builder.show();
					}
					else
					{
						// All spaces are removed from the nickname, so "my bot" becomes "mybot".
						// The password is used exactly as typed.
						BotService.nick_name = nickNameField.getText().toString();
						BotService.nick_name = BotService.nick_name.replace(" ", "");

						BotService.password_acc = passwordField.getText().toString();

						// With the box ticked, the nickname without spaces, the password, the
						// spinner position and, for the custom entry, customIp are written. With
						// it unticked, only the flag is cleared, so older values stay in the file
						// but are no longer loaded at start.
						if (saveSettingsCheckBox.isChecked())
						{
							SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
							editor.putBoolean("saveSettings", true);
							editor.putString("nick_name", BotService.nick_name);
							editor.putString("password", BotService.password_acc);
							editor.putInt("server_id", serverSpinner.getSelectedItemPosition());

							if (serverSpinner.getSelectedItemPosition() == getResources().getStringArray(R.array.serverList).length - 1)
							{
								editor.putString("myIP", customIp);
							}

							editor.apply();
						}
						else
						{
							SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
							editor.putBoolean("saveSettings", false);
							editor.apply();
						}

						// Each fixed position sets BotService.ip, port and a serverID group from 1
						// to 6, and the custom entry uses serverID 0. A position outside 0..41
						// matches no case and leaves the previous BotService values in place.
						switch (serverSpinner.getSelectedItemPosition())
						{
							case 0:
								BotService.ip = "185.169.134.19";
								BotService.port = 7777;
								BotService.serverID = 1;
								break;
							case 1:
								BotService.ip = "185.169.134.20";
								BotService.port = 7777;
								BotService.serverID = 1;
								break;
							case 2:
								BotService.ip = "185.169.134.21";
								BotService.port = 7777;
								BotService.serverID = 1;
								break;
							case 3:
								BotService.ip = "185.169.134.22";
								BotService.port = 7777;
								BotService.serverID = 1;
								break;
							case 4:
								BotService.ip = "185.169.134.22";
								BotService.port = 7771;
								BotService.serverID = 1;
								break;
							case 5:
								BotService.ip = "185.169.134.11";
								BotService.port = 7777;
								BotService.serverID = 1;
								break;
							case 6:
								BotService.ip = "185.169.134.34";
								BotService.port = 7777;
								BotService.serverID = 1;
								break;
							case 7:
								BotService.ip = "185.169.134.22";
								BotService.port = 7773;
								BotService.serverID = 1;
								break;
							case 8:
								BotService.ip = "5.254.104.131";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 9:
								BotService.ip = "5.254.104.132";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 10:
								BotService.ip = "5.254.104.133";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 11:
								BotService.ip = "5.254.104.134";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 12:
								BotService.ip = "5.254.104.135";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 13:
								BotService.ip = "5.254.104.136";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 14:
								BotService.ip = "5.254.104.137";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 15:
								BotService.ip = "5.254.104.138";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 16:
								BotService.ip = "5.254.104.139";
								BotService.port = 7777;
								BotService.serverID = 2;
								break;
							case 17:
								BotService.ip = "194.61.44.61";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 18:
								BotService.ip = "5.254.123.3";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 19:
								BotService.ip = "5.254.123.4";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 20:
								BotService.ip = "5.254.123.5";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 21:
								BotService.ip = "5.254.123.6";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 22:
								BotService.ip = "5.254.105.202";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 23:
								BotService.ip = "194.61.44.67";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 24:
								BotService.ip = "5.254.105.204";
								BotService.port = 7777;
								BotService.serverID = 3;
								break;
							case 25:
								BotService.ip = "185.169.134.3";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 26:
								BotService.ip = "185.169.134.4";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 27:
								BotService.ip = "185.169.134.43";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 28:
								BotService.ip = "185.169.134.44";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 29:
								BotService.ip = "185.169.134.45";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 30:
								BotService.ip = "185.169.134.5";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 31:
								BotService.ip = "185.169.134.59";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 32:
								BotService.ip = "185.169.134.61";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 33:
								BotService.ip = "185.169.134.107";
								BotService.port = 7777;
								BotService.serverID = 4;
								break;
							case 34:
								BotService.ip = "185.169.134.67";
								BotService.port = 7777;
								BotService.serverID = 5;
								break;
							case 35:
								BotService.ip = "185.169.134.68";
								BotService.port = 7777;
								BotService.serverID = 5;
								break;
							case 36:
								BotService.ip = "185.169.134.91";
								BotService.port = 7777;
								BotService.serverID = 5;
								break;
							case 37:
								BotService.ip = "85.119.149.82";
								BotService.port = 7771;
								BotService.serverID = 6;
								break;
							case 38:
								BotService.ip = "85.119.149.82";
								BotService.port = 7772;
								BotService.serverID = 6;
								break;
							case 39:
								BotService.ip = "85.119.149.82";
								BotService.port = 7773;
								BotService.serverID = 6;
								break;
							case 40:
								BotService.ip = "85.119.149.82";
								BotService.port = 7774;
								BotService.serverID = 6;
								break;
							// Position 41 is the custom row only while serverList has 42 entries,
							// which matches the length-minus-one test in the spinner listener.
							case 41: // CustomIP
								Pattern ipPort = Pattern.compile("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)[:][0-9]{4}$");
								Matcher match = ipPort.matcher(customIp);

								// An invalid address aborts the whole connect: no ad, no service
								// start and no admin list load.
								if (!match.matches())
								{
									Toast.makeText(MainActivity.this, "IP введён неверно", Toast.LENGTH_SHORT).show();
									return;
								}

								// After a match the text has exactly one colon, so the split
								// yields the address and the port. A port of "7777" gives 7777,
								// and "0080" gives 80, since four digits always parse to an int.
								String[] tip_port = customIp.split(":");
								BotService.ip = tip_port[0];
								BotService.port = Integer.parseInt(tip_port[1]);
								BotService.serverID = 0;
								break;
						}
						Random rand = new Random();
						// The coin flip picks one of three branches. False with a loaded ad shows
						// the interstitial, and the bot starts in onAdClosed. True opens
						// AdActivity without history, and nothing here starts the bot. False with
						// no loaded ad starts the bot directly.
						boolean adRand = rand.nextBoolean();


						if (interstitialAd.isLoaded() && !adRand)
							interstitialAd.show();
						else if (adRand)
						{
							Intent trashAd = new Intent(MainActivity.this, AdActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(trashAd);
						}
						else
						{
							// This is the same sequence as in onAdClosed: clear log slot 0, send
							// "start", send "connect" with id 0, open BotActivity.
							BotService.logBuffer[0] = new StringBuffer(512);
							Intent botServiceIntent = new Intent(MainActivity.this, BotService.class);
							botServiceIntent.setAction("start");
							startService(botServiceIntent);
							botServiceIntent = new Intent(MainActivity.this, BotService.class);
							botServiceIntent.setAction("connect");
							botServiceIntent.putExtra("id", 0);
							startService(botServiceIntent);
							Intent botActivityIntent = new Intent(MainActivity.this, BotActivity.class);
							startActivity(botActivityIntent);
						}

						// These steps run in every branch right after the ad or start call
						// returns, so they are done before an interstitial is closed. The admin
						// list is stored as one semicolon-joined string, so "a;b;c" gives three
						// names, and a stored empty value is not passed on.
						SharedPreferences tempSettings = getSharedPreferences("settings", MODE_PRIVATE);
						String input = tempSettings.getString("adminList", "");
						if (input.length() > 0)
						{
							BotService.SetAdminList(input.split(";"));
						}

						BotService.setLang(isRussian);

					}
				}
			});
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// onResume also runs on every return from other screens, so the check on pendingNickName
		// keeps the fields from being overwritten when nothing is pending. The password and index
		// are applied together with the nickname, even if empty.
		if (!pendingNickName.equals(""))
		{
			nickNameField.setText(pendingNickName);
			passwordField.setText(pendingPassword);

			// customIp is replaced only when a non-empty pendingIp came along. pendingServerIndex
			// is not reset, and only the strings mark that values are pending.
			if (!pendingIp.equals(""))
				customIp = pendingIp;
			serverSpinner.setSelection(pendingServerIndex);

			pendingNickName = "";
			pendingPassword = "";
			pendingIp = "";
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 2 is the only code used for the READ_PHONE_STATE requests here. An empty
		// grantResults means the request was interrupted, and then no dialog is shown.
		if (requestCode == 2)
		{
			if (grantResults.length == 1)
			{
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
					try
					{
						// The permission is checked again right before getDeviceId. If it is
						// missing here, the id becomes "access_denied" and the method returns
						// without the terms dialog, while a thrown exception also sets that value
						// but carries on.
						if (android.support.v4.app.ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
							deviceId = tMgr.getDeviceId();
						else
						{
							deviceId = "access_denied";
							return;
						}

					}
					catch (Exception e)
					{
						deviceId = "access_denied";
					}
				}
				else
				{
					deviceId = "access_denied";
				}

				// The terms dialog follows a grant and a refusal alike. It is the same dialog the
				// first-run chain shows when the permission was already held.
				String btnAccept;
				String upperMessage;

				if (isRussian)
				{
					btnAccept = "Принять";
					upperMessage = "Внимание!\nВсе данные, кроме IMEI, вводимые Пользователем в приложении, хранятся и обрабатываются ИСКЛЮЧИТЕЛЬНО в устройстве Пользователя. Если Вы согласны с этими Условиями нажмите кнопку \"Принять\", если нет, прекратите использование приложения!";
				}
				else
				{
					btnAccept = "Accept";
					upperMessage = "Attention!\nAll data, except IMEI, entered by the user in the application, is stored and processed EXCLUSIVELY in the User device. If you agree to these Terms, click the \"Accept\" button, if not, stop using the application!";
				}

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
				builder.setTitle("").setMessage(upperMessage).setCancelable(true).setNegativeButton("Exit", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						SharedPreferences.Editor editor;
						editor = MainActivity.this.getSharedPreferences("settings", MODE_PRIVATE).edit();
						editor.putBoolean("firstUse", true);
						editor.apply();
						onBackPressed();
					}
				}).setPositiveButton(btnAccept, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							String text = isRussian ? "Внимание!\nДля нормальной работы приложению требуется возможность работать в спящем режиме без экономии заряда батареии. Разреши приложению не экономить заряд батареии." : "Attention!\nFor normal operation, the application requires the ability to work in sleep mode without saving battery power. Allow the app to don`t save battery power.";
							android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
							builder.setTitle("").setMessage(text).setCancelable(false).setPositiveButton("ОК", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.cancel();

									Intent intent = new Intent();
									String packageName = MainActivity.this.getPackageName();
									PowerManager pm = (PowerManager) MainActivity.this.getSystemService(POWER_SERVICE);
									if (!pm.isIgnoringBatteryOptimizations(packageName))
									{
										intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
										intent.setData(Uri.parse("package:" + packageName));
										try
										{
											startActivity(intent);
										}
										catch (ActivityNotFoundException e)
										{
											try
											{
												intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
												startActivity(intent);
											}
											catch (ActivityNotFoundException e2)
											{
												String err = isRussian ? "Не удалось внести приложение в белый список энергопотребления, сделайте это самостоятельно в настройках телефона" : "Failed to add the application to the white list of power consumption, do it yourself in the phone settings";
												Toast.makeText(MainActivity.this, err, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							});
							builder.create().show();
						}
					}
				});
				builder.create().show();
			}
		}
		// The result is handed on to the base implementation in every case, including other
		// request codes.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * This is a raw AsyncTask whose params are two strings, the build number and the language
	 * flag. doInBackground returns the response text or "-1" from a worker thread, and
	 * onPostExecute shows the result on the main thread.
	 */
	class UpdateCheckTask extends AsyncTask
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showUpdateDialog((String) result);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetchUpdateInfo((String[]) params);
		}

		/**
		 * An IOException gives "-1". Otherwise the whole response body is returned as text.
		 */
		protected String fetchUpdateInfo(String... versionCode)
		{
			try
			{
				HttpFetcher http = new HttpFetcher();
				return http.fetch("https://service.example/check_update.php?version=" + versionCode[0] + "&language=" + versionCode[1]);
			}
			catch (IOException e)
			{
				return "-1";
			}
		}

		protected void showUpdateDialog(String result)
		{
			super.onPostExecute(result);

			try
			{
				// The dialog is skipped when the response contains "NONE" anywhere or is exactly
				// "-1". Any other text becomes the dialog message. An exception while building the
				// dialog is only printed.
				if (!(result.contains("NONE") || result.equals("-1")))
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.notif_update).setMessage(result).setCancelable(false).setNegativeButton(R.string.notif_update_no, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					}).setPositiveButton(R.string.notif_update_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								// The download page receives the same 1 or 0 language flag as the
								// check.
								Intent i = new Intent(Intent.ACTION_VIEW,
								                      Uri.parse("https://service.example/update.php?lang=" + Integer.toString(isRussian ? 1 : 0)));
								startActivity(i);
							}
							catch (ActivityNotFoundException e)
							{
								Toast.makeText(MainActivity.this, "No application can handle this request." + " Please install a webbrowser",
								               Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}


							dialog.cancel();
						}
					});
					builder.create().show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same pattern as UpdateCheckTask, but sends the last stored notice id instead of
	 * the build number.
	 */
	class NotifyCheckTask extends AsyncTask
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showNotification((String) result);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return fetchLastNotification((String[]) params);
		}

		protected String fetchLastNotification(String... lastID)
		{
			try
			{
				HttpFetcher http = new HttpFetcher();
				// lastID[0] always comes from Integer.toString in onCreate, so parseInt cannot
				// fail here.
				return http.fetch("https://service.example/notif_last.php?ID=" + Integer.parseInt(lastID[0]) + "&lang=" + lastID[1]);
			}
			catch (IOException e)
			{
				return "-1";
			}
		}

		protected void showNotification(String result)
		{
			super.onPostExecute(result);
			try
			{
				// The expected response is "id%text": "12%Hello" shows "Hello" and stores 12 as
				// lastMsgID, which is sent on the next start. Because this is a substring test,
				// any response containing -1 counts as no notice. Without a '%', splitRes[1]
				// throws before the dialog is shown. A non-numeric id shows the dialog but stores
				// nothing.
				if (!result.contains("-1"))
				{
					String[] splitRes = result.split("%");
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
					builder.setTitle(R.string.notif_message).setMessage(splitRes[1]).setCancelable(true).setNegativeButton("ОК", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
					builder.create().show();

					SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
					editor.putInt("lastMsgID", Integer.parseInt(splitRes[0]));
					editor.apply();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each fetcher builds its own OkHttpClient, and each task creates a new fetcher. execute
	 * blocks until the response arrives, so fetch is called only from doInBackground. The URL is
	 * printed to standard output before the request.
	 */
	public class HttpFetcher
	{
		OkHttpClient client = new OkHttpClient();

		String fetch(String url) throws IOException
		{
			System.out.println(url);
			Request request = new Request.Builder()
					.url(url)
					.build();
			// The whole body is read into one string.
			return client.newCall(request)
					.execute()
					.body()
					.string();
		}
	}

	/**
	 * Builds a request with no options and starts loading the interstitial. It is called in
	 * onCreate and after each close, so an ad can be ready for the next connect.
	 */
	private void loadAdRequest()
	{
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}


	/**
	 * Back finishes this activity directly, and the Exit button of the terms dialog uses the same
	 * path.
	 */
	@Override
	public void onBackPressed()
	{
		this.finish();
	}
}
