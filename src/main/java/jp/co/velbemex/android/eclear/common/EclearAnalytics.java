/*
 * Turns numeric screen and event ids into Google Analytics hits sent through the app-wide tracker
 * from App. Screen ids map to names and are sent as screen views. Event ids map to a category
 * name, and the label is built from the fields of a JSON bundle that the id selects. Profile
 * events 4 and 5 are split into one hit per profile field plus a combined comma-separated hit,
 * while other events become a single "Click" hit. Ids that have no name send nothing.
 */
package jp.co.velbemex.android.eclear.common;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EclearAnalytics {
	
	static public void logScreen(int screenId) {
		String screenName = screenName(screenId);
		if (screenName == null) {
			return;
		}
		
		// The tracker keeps this screen name and attaches it to the screen-view hit sent next.
		App.getGoogleAnalyticsTracker().setScreenName(screenName);
		
		App.getGoogleAnalyticsTracker().send(new HitBuilders.ScreenViewBuilder().build());
		
	}
	
	static public void logEvent(int eventId, JSONObject bundle) {
		Map<String, String> params = null;
		List<Map<String, String>> paramsArr = null;
		
		// 4: プロフィール新規, 5: プロフィール編集
		if (eventId == 4 || eventId == 5) {
			paramsArr = buildProfileEventParams(eventId, bundle);
			if (paramsArr != null) {
				for (Map<String, String> p : paramsArr) {
					App.getGoogleAnalyticsTracker().send(p);
				}
			}
		} else {
			params = buildEventParams(eventId, bundle);
			if(params != null) {
				App.getGoogleAnalyticsTracker().send(params);
			}
		}
	}
	
	static List<Map<String, String>> buildProfileEventParams(int eventId, JSONObject bundle) {
		
		String eventName = eventName(eventId);
		if (eventName == null) {
			return null;
		}
		
		// If the "profile" object is absent, this list stays empty, so logEvent sends nothing
		// instead of failing.
		List<Map<String, String>> paramsArr = new ArrayList<Map<String, String>>();
		
		if (eventId == 4 ||eventId == 5 ) {
			JSONObject profileAndroid = bundle.optJSONObject("profile");
			if (profileAndroid != null) {
				// 性別
				HitBuilders.EventBuilder bSex = new HitBuilders.EventBuilder();
				// Missing fields fall back to 0, 0.0 or "-", so each of the six per-field hits
				// always carries a label.
				bSex.setCategory(eventName).setAction("Sex")
						.setLabel(String.valueOf(profileAndroid.optInt("gender", 0)));
				// 身長
				HitBuilders.EventBuilder bHeight = new HitBuilders.EventBuilder();
				bHeight.setCategory(eventName).setAction("Height")
						.setLabel(String.valueOf(profileAndroid.optDouble("height", 0.0)));
				// 体重
				HitBuilders.EventBuilder bWeight = new HitBuilders.EventBuilder();
				bWeight.setCategory(eventName).setAction("Weight")
						.setLabel(String.valueOf(profileAndroid.optDouble("weight", 0.0)));
				
				// 目標体重
				HitBuilders.EventBuilder bTargetWeight = new HitBuilders.EventBuilder();
				bTargetWeight.setCategory(eventName).setAction("TargetWeight")
						.setLabel(String.valueOf(profileAndroid.optDouble("targetWeight", 0.0)));
				
				// 体型
				HitBuilders.EventBuilder bBodyType = new HitBuilders.EventBuilder();
				bBodyType.setCategory(eventName).setAction("BodyType")
						.setLabel(String.valueOf(profileAndroid.optInt("bodyType", 0)));

				// 誕生日
				HitBuilders.EventBuilder bBirthday = new HitBuilders.EventBuilder();
				bBirthday.setCategory(eventName).setAction("Birthday")
						.setLabel(profileAndroid.optString("birthday", "-"));
				
				paramsArr.add(bSex.build());
				paramsArr.add(bHeight.build());
				paramsArr.add(bWeight.build());
				paramsArr.add(bTargetWeight.build());
				paramsArr.add(bBodyType.build());
				paramsArr.add(bBirthday.build());
				
				// 統計用
				HitBuilders.EventBuilder bTotal = new HitBuilders.EventBuilder();
				// The field order differs from the per-field hits, because birthday comes before
				// bodyType here. For gender 1, height 160, weight 55.5 and no other fields, the
				// label is "1,160.0,55.5,0.0,-,0", since the doubles print with a decimal point.
				String totalString = String.format("%s,%s,%s,%s,%s,%s", 
						String.valueOf(profileAndroid.optInt("gender", 0)),
						String.valueOf(profileAndroid.optDouble("height", 0.0)),
						String.valueOf(profileAndroid.optDouble("weight", 0.0)),
						String.valueOf(profileAndroid.optDouble("targetWeight", 0.0)),
						profileAndroid.optString("birthday", "-"),				
						String.valueOf(profileAndroid.optInt("bodyType", 0)));
				
				bTotal.setCategory(eventName).setAction("Total").setLabel(totalString);
				paramsArr.add(bTotal.build());
			}
		}
	
		return paramsArr;
	}

	static Map<String, String> buildEventParams(int eventId, JSONObject bundle) {
		String eventName = eventName(eventId);
		if (eventName == null) {
			return null;
		}
		
		HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
		b.setCategory(eventName);
		// Every non-profile event uses the action "Click", and only the label varies by id. Ids
		// that no branch below handles, such as 4 and 5 if they are passed here, carry no label.
		b.setAction("Click");
		
		
		// イベントごとのラベル
		if (eventId == 1) {
			
			String device1 = bundle.optString("device1", null);
			String device2 = bundle.optString("device2", null);
			
			// An empty or missing device value becomes "00", so device1 "03" with no device2 gives
			// "03-00".
			b.setLabel(String.format("%s-%s", TextUtils.isEmpty(device1) ? "00" : device1 , TextUtils.isEmpty(device2) ? "00" : device2  ));

		} else if (eventId == 2) {
			
			String[] exerciseNames = new String[] {
					"001-AbsWorkout",
					"002-StrengthenHips",
					"003-SlimeWaste",
					"004-HipFlex",
					"005-InnerThigh",
					"006-TightenupCalves",
					"007-UpperArms",
					"008-SlimeCalves"
			};
			// A value of -1 marks an absent exercise and leaves the label unset. An index of 8 or
			// more gives "-", while 3 gives "004-HipFlex".
			int exerciseId = bundle.optInt("exercise", -1);
			
			if (exerciseId != -1) {
				b.setLabel(exerciseNames.length > exerciseId ? exerciseNames[exerciseId] : "-");
			}
			
		} 
		
		// クリック時のアクションイベント
		else if (eventId == 3 || eventId == 6 
				|| eventId == 7) {
			// The label is the bundle's "event" string as given, and without it the hit goes out
			// unlabeled.
			String strEvent = bundle.optString("event", null);
			
			if(strEvent != null) {
				b.setLabel(strEvent);
			}
		} 
		
		return b.build();
	}
	
	/**
	 * Returning null for an unknown id makes both builders return null, so logEvent sends nothing.
	 * Ids 6 and 7 share the category "Menu".
	 */
	public static String eventName(int eventId) {
		switch (eventId) {
		case 1:
			return "ManualSelectParts";
		case 2:
			return "AutoSelectParts";
		case 3:
			return "Review";
		case 4:
			return "ProfileNew";
		case 5:
			return "ProfileEdit";
		case 6:
		case 7:
			return "Menu";
		default:
			return null;
		}
		
	}
	
	
	
	/**
	 * Only ids 1 to 3 have names, so any other id returns null and logScreen sends no hit.
	 */
	public static String screenName(int screenId) {
		switch (screenId) {
		case 1:
			return "Welcome";
		case 2:
			return "EmsMain";
		case 3:
			return "EmsOperation";	
		default:
			return null;
		}
	}
	
}
