/*
 * Fetches the schedule for the current event, or for the app's branding event, from getSpeeches.
 * It replaces the cached places, halls, sections, speakers and speeches with the returned arrays.
 * The progress dialog appears only when no speeches are cached yet for the current event, so a
 * refresh over existing data shows no dialog. On an OK status, parsing runs in an AsyncTask's
 * background method, which also calls the callback and dismisses the dialog. Other outcomes are
 * handled directly in the response handler.
 */
package pro.zensatro.cardif.network.api;

import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import pro.zensatro.cardif.activities.BaseActivity;
import pro.zensatro.cardif.models.Event;
import pro.zensatro.cardif.models.Hall;
import pro.zensatro.cardif.models.Place;
import pro.zensatro.cardif.models.Section;
import pro.zensatro.cardif.models.Speaker;
import pro.zensatro.cardif.models.Speech;
import pro.zensatro.cardif.models.UnfoUser;
import pro.zensatro.cardif.network.callback.VoidOperationCallback;
import pro.zensatro.cardif.network.callback.error.APIError;
import pro.zensatro.cardif.zensaTroApp;

public class APIGetSpeeches extends APIBaseMethod
{
	public static void run(AsyncHttpClient asyncHttpClient, final BaseActivity owner, final VoidOperationCallback callback)
	{
		if (Speech.getSpeeches(UnfoUser.getInstance(owner).getCurrentEvent()).size() == 0)
			owner.showProgressDialog();

		HashMap<String, String> paramsMap = new HashMap<>();
		// With no branding event (id 0), the user's session id and current event are sent. With a
		// branding event, the session id is skipped when empty, the branding id replaces the
		// current event, and "ru" users also get l=ru.
		if (zensaTroApp.getInstance().getBrendingEventId() == 0) {
			paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
			paramsMap.put("eventId", Integer.toString(UnfoUser.getInstance(owner).getCurrentEvent()));
		}
		else
		{
			if (!UnfoUser.getInstance(owner).getSessionId().equals(""))
				paramsMap.put("sessionId", UnfoUser.getInstance(owner).getSessionId());
			paramsMap.put("eventId", String.valueOf(zensaTroApp.getInstance().getBrendingEventId()));
			if (UnfoUser.getInstance(owner).getLangCode().equals("ru"))
				paramsMap.put("l", "ru");
		}
		RequestParams params = new RequestParams(paramsMap);

		asyncHttpClient.post(getAbsoluteUrl("getSpeeches"), params, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				owner.dismissProgressDialog();
				callback.notifyError((Exception) throwable);
			}

			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				try
				{
					if (readStatus(response).equals(OK))
					{
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								try {
									// The setters run in a fixed order and each getJSONArray
									// throws if its key is absent. A response missing "halls", for
									// example, leaves places already replaced but halls and every
									// later collection unchanged, and the callback gets the
									// JSONException.
									JSONObject data = response.getJSONObject("data");
									Place.setPlaces(data.getJSONArray("places"));
									Hall.setHalls(data.getJSONArray("halls"));
									Section.setSections(data.getJSONArray("sections"));
									Speaker.setSpeakers(data.getJSONArray("speakers"));
									Speech.setSpeeches(data.getJSONArray("speeches"), UnfoUser.getInstance(owner).getCurrentEvent());

									// For a branding event, the event list is replaced by a single
									// Event built from "eventInfo", so Event.setEvents then holds
									// exactly one entry.
									if (zensaTroApp.getInstance().getBrendingEventId() > 0)
									{
										ArrayList<Event> events = new ArrayList<Event>();
										Event brendingEvent = new Event(data.getJSONObject("eventInfo"));
										events.add(brendingEvent);
										Event.setEvents(events);
									}

									// This runs inside doInBackground, so the callback and
									// dismissProgressDialog are invoked on the AsyncTask's worker
									// thread. They are not called on the thread that delivered the
									// response.
									callback.notifyCompleted();
									owner.dismissProgressDialog();
								}
								catch (JSONException e) {
									callback.notifyError(e);
									owner.dismissProgressDialog();
								}
								return null;
							}
						}.execute();
					}
					else
					{
						callback.notifyJsonError(APIError.errorFromJson(response));
						owner.dismissProgressDialog();
					}
				}
				catch (JSONException e) {
					callback.notifyError(e);
					owner.dismissProgressDialog();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				owner.dismissProgressDialog();
				callback.notifyError((Exception) throwable);
			}
		});
	}
}
