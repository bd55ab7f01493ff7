/*
 * Searches run synchronously on the UI thread when the button is pressed. cargaTarifas replaces
 * the list with matches from the local database, and the click handler either shows them through
 * TarifaAdapter or finishes at once when there are none. Picking a row copies the Tarifa at that
 * position into Comun.tarifa for the caller.
 */
package es.landezo.gservicios;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.TarifaAdapter;
import es.landezo.gservicios.entities.Tarifa;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the local Tarifa table by description, code or barcode. A chosen article goes back in
 * Comun.tarifa with result 2; a search with no match closes with Comun.tarifa null and result 3.
 */
public class SeleccionTarifaActivity extends AppCompatActivity {

	private EditText txtBuscar;
	private ListView lv;
	/**
	 * Replaced by each search, never appended to; list positions map straight into it because the
	 * adapter is given this same list.
	 */
	private List<Tarifa> tarifas = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seleccion_tarifa);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.title_activity_seleccion_tarifa));
		}

		txtBuscar = findViewById(R.id.txtSeleccionTarifaBuscar);
		lv = findViewById(R.id.lvSeleccionTarifa);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				Comun.tarifa = tarifas.get(pos);
				setResult(2);
				finish();
			}
		});

		Button btnBuscar = findViewById(R.id.btnSeleccionTarifaBuscar);
		btnBuscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so " 1234 " searches for "1234"; empty text matches every row whose
				// description or code is non-null, through LIKE '%%'.
				String texto = txtBuscar.getText().toString().trim();
				cargaTarifas(texto);
				// No match ends the screen instead of showing an empty list.
				if (tarifas.isEmpty()) {
					Comun.tarifa = null;
					setResult(3);
					finish();
				} else {
					lv.setAdapter(new TarifaAdapter(SeleccionTarifaActivity.this, tarifas, texto));
				}
			}
		});
	}

	private void cargaTarifas(String texto) {
		tarifas = new ArrayList<>();

		ConexionBD myDbHelper = new ConexionBD(getApplicationContext());
		myDbHelper.openDataBase();

		// Matches a substring of the description or code, while the barcode must match exactly; a
		// "%" or "_" the user types acts as a wildcard.
		String patron = "%" + texto + "%";
		Cursor cur = myDbHelper.db.rawQuery("SELECT idTarifa,codigo,descripcion,tipoTarifa,gremio,importe,tipoControl,codigoBarras,stock " +
				"FROM Tarifa WHERE descripcion LIKE ? OR codigo LIKE ? OR codigoBarras = ? ORDER BY descripcion",
				new String[]{patron, patron, texto});
		while (cur.moveToNext()) {
			Tarifa t = new Tarifa();
			t.setIdTarifa(cur.getInt(0));
			t.setCodigo(cur.getString(1));
			t.setDescripcion(cur.getString(2));
			t.setTipotarifa(cur.getInt(3));
			t.setGremio(cur.getInt(4));
			t.setImporte(cur.getDouble(5));
			t.setTipoControl(cur.getInt(6));
			t.setCodBarras(cur.getString(7));
			t.setStock(cur.getDouble(8));
			tarifas.add(t);
		}
		cur.close();
		// The helper is closed after each search, so every press opens a new connection.
		myDbHelper.close();
	}
}
