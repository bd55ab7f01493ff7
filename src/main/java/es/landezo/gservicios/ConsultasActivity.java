/*
 * Shows server-side query results in a WebView. onCreate builds a query string from the filter
 * values left in MenuConsultasActivity's static fields, takes the server root from Comun.urlws,
 * and loads the PHP index page with the user's credentials and the filters as parameters. Links
 * open inside the WebView, and the back key walks the WebView history before it closes the
 * activity.
 */
package es.landezo.gservicios;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

public class ConsultasActivity extends AppCompatActivity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consultas);
		
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_launcher);
			ab.setTitle(
				this.getResources().getString(R.string.consultas)
			);
		}

		mWebView = findViewById(R.id.wvConsultas);
		// Loading the URL in the same view and returning true keeps navigation inside the WebView
		// instead of handing it to another app.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		String url = "";
		
		// Each filter is appended only when set: empty text fields and negative motivo or estado
		// mean no filter. For example, opcion 2 with motivo 3 and nothing else gives
		// "&opcion=2&motivo=3".
		url = "&opcion="+MenuConsultasActivity.opcion;
			
	    // The start date is sent only for options 0, 4 and 5, while for option 2 fechainicial
	    // comes from fechaVcto, so the two fechainicial sources never both apply.
	    if (!MenuConsultasActivity.fechaInicio.equals(""))
	    	if (MenuConsultasActivity.opcion==0 || MenuConsultasActivity.opcion==4 || MenuConsultasActivity.opcion==5)
	    		url = url + "&fechainicial="+MenuConsultasActivity.fechaInicio;
	    if (!MenuConsultasActivity.fechaFin.equals(""))
	    	url = url + "&fechafinal="+MenuConsultasActivity.fechaFin;
	    if (MenuConsultasActivity.motivo >=0)
	    	url = url + "&motivo="+MenuConsultasActivity.motivo;
	    // Only the client name is URL-encoded; the other values are appended as they are.
	    if (!MenuConsultasActivity.cliente.equals(""))
	    	url = url + "&cliente="+URLEncoder.encode(MenuConsultasActivity.cliente);
	    if (MenuConsultasActivity.estado >=0)
	    	url = url + "&estadorevision="+MenuConsultasActivity.estado;
	    if (!MenuConsultasActivity.centro.equals(""))
	    	url = url + "&centrorevision="+MenuConsultasActivity.centro;
	    if (!MenuConsultasActivity.fechaVcto.equals(""))
	    	if (MenuConsultasActivity.opcion==2)
	    		url = url + "&fechainicial="+MenuConsultasActivity.fechaVcto;
	    if (MenuConsultasActivity.tecnico != null && !MenuConsultasActivity.tecnico.equals(""))
	    	url = url + "&tecnico="+MenuConsultasActivity.tecnico;
		
		String destino = "";

		if (Comun.urlws.indexOf("/",Comun.urlws.indexOf("//")+2) > 0) {
            int pos = Comun.urlws.indexOf("/",Comun.urlws.indexOf("//")+2);
            destino = Comun.urlws.substring(0,pos);
        }

		mWebView.loadUrl(
			destino + "/php/index.php?usuario="+URLEncoder.encode(Comun.usuario)+"&password="+URLEncoder.encode(Comun.password) + url
		);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back is consumed here: it steps back through the WebView history and finishes the
	    // activity only when there is none; other keys get the default handling.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN)  && (keyCode == KeyEvent.KEYCODE_BACK)) {
	        if (mWebView.canGoBack()) {
	        	mWebView.goBack();
	        } else {
	            finish();
	        }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
