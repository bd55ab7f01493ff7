/*
 * Shows a server resource in a WebView with zoom enabled. The address is built from Comun.urlws,
 * with "resources/" removed, followed by the "url" extra from the intent.
 */
package es.landezo.gservicios;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class VerFotoActivity extends AppCompatActivity {

	private WebView wbFoto;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ver_foto);
		loadActivity();
	}

	private void loadActivity() {
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(this.getResources().getString(R.string.title_activity_foto));
		}

		wbFoto = this.findViewById(R.id.wbFoto);

		// replace removes every occurrence of "resources/", and the extra is appended with no
		// separator. If the extra is missing, getStringExtra returns null and the text "null" is
		// appended.
		url = Comun.urlws.replace("resources/","") + this.getIntent().getStringExtra("url");

		try {
			// Overview mode together with a wide viewport scales the content to fit the screen
			// width.
			wbFoto.getSettings().setLoadWithOverviewMode(true);
			wbFoto.getSettings().setUseWideViewPort(true);
			wbFoto.getSettings().setDisplayZoomControls(true);
			wbFoto.getSettings().setSupportZoom(true);

			//When we set this we are allowing JavaScript
			wbFoto.getSettings().setJavaScriptEnabled(true);

			//Enable ZOOM
			wbFoto.getSettings().setBuiltInZoomControls(true);

			wbFoto.loadUrl(url);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
