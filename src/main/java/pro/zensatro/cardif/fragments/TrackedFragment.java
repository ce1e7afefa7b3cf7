/*
 * On every resume, resolves a screen name from the string resource id that a subclass supplies. It
 * reports that name to the app's trackScreenView and as a YandexMetrica "Window" event with a
 * "name" parameter.
 */
package pro.zensatro.cardif.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.yandex.metrica.YandexMetrica;

import java.util.HashMap;
import java.util.Map;

import pro.zensatro.cardif.zensaTroApp;

public abstract class TrackedFragment extends Fragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		String name = getString(getSimpleName());

		zensaTroApp.getInstance().trackScreenView(name);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name != null ? name : "unknown");

		YandexMetrica.reportEvent("Window", params);
	}

	/**
	 * Return a string resource id rather than text, because onResume turns it into a name through
	 * getString.
	 */
	protected abstract int getSimpleName();
}
