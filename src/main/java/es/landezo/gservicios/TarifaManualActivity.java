/*
 * Lets the user set Comun.tarifa, either by typing a description and amount to build a manual
 * tarifa or by searching the local Tarifa table and tapping a result. Both paths finish the
 * activity, so the caller finds the choice in Comun.tarifa. In "Ascensores" mode the search button
 * and result list are hidden, leaving only manual entry.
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

public class TarifaManualActivity extends AppCompatActivity{

	private EditText txtDescripcion;
	private EditText txtImporte;

	private List<Tarifa> tarifas;
	
	private ListView lv; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tarifa_manual);

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(this.getResources().getString(R.string.title_activity_tarifa_manual));
		}



		txtDescripcion = this.findViewById(R.id.txtTarifaManualDescripcion);
		txtImporte = this.findViewById(R.id.txtTarifaManualCantidad);
		
		
		lv = this.findViewById(R.id.lvTarifaManualTarifas);

		Button btnAdd = this.findViewById(R.id.btnTarifaManualAdd);
		btnAdd.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				//Solo si se ha introducido algún texto
				if (!txtDescripcion.getText().toString().equals("")){
					Tarifa tarifa = new Tarifa();
					tarifa.setDescripcion(Comun.reemplazaComillas(txtDescripcion.getText().toString()));
					tarifa.setCodigo("");

					// An empty or unparsable amount stays 0. For example, "12,5" with a comma
					// makes Double.valueOf throw, so the amount is 0.
					double importe=0;
					try {
						importe = Double.valueOf(txtImporte.getText().toString());
					} catch (Exception e) {

					}
					
					// Id 0 and an empty code mark the tarifa as typed by hand rather than taken
					// from the table.
					tarifa.setIdTarifa(0);
					tarifa.setImporte(importe);
					tarifa.setTipotarifa(1);
					
					Comun.tarifa = tarifa;

					finish();
				}

			}
		});


		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
				  // The list only has rows after a search, and that search also fills tarifas, so
				  // the index points into the same list the adapter shows.
				  Comun.tarifa = tarifas.get(index);
				  finish();

			  }
		});

		Button btnBuscar = this.findViewById(R.id.btnTarifaManualBuscar);
		btnBuscar.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v){
				//Consultar a BD
				cargaTarifas(txtDescripcion.getText().toString());
				
				// The adapter is also given the search text.
				lv.setAdapter(new TarifaAdapter(TarifaManualActivity.this, tarifas,txtDescripcion.getText().toString()));

			}
		});

		if(Comun.modoAplicacion.equals("Ascensores")) {
			btnBuscar.setVisibility(View.GONE);
			lv.setVisibility(View.GONE);
		}
	}
	
	
	
	/**
	 * Runs on the UI thread and matches rows whose description or code contains the text, limited
	 * to gremio 0 and tipoTarifa 1 and sorted by description. Single quotes are doubled so the
	 * text stays inside the LIKE literals, and empty text matches every such row.
	 */
	private void cargaTarifas(String descripcion) {
		//obtengo el listado de tarifas

		tarifas = new ArrayList<>();

		ConexionBD myDbHelper = new ConexionBD(this.getApplicationContext());

		myDbHelper.openDataBase();


		String sql = "SELECT idTarifa,codigo,descripcion,tipoTarifa,importe from Tarifa where gremio=0 and tipoTarifa=1 " +
				"and (descripcion like '%" + descripcion.replaceAll("'", "''") + "%'  or codigo like '%" + descripcion.replaceAll("'", "''") + "%') order by descripcion";




		Cursor cur = myDbHelper.ejecutaConsulta(sql);
		while (cur.moveToNext()) {
			Tarifa t = new Tarifa();
			t.setIdTarifa(cur.getInt(0));
			t.setCodigo(cur.getString(1));
			t.setDescripcion(cur.getString(2));
			// Set to 1 directly, because the query only returns rows with tipoTarifa 1; column 3
			// is never read.
			t.setTipotarifa(1);
			t.setImporte(cur.getDouble(4));
			tarifas.add(t);
		}
		cur.close();

		myDbHelper.close();
		
	}
}
