/*
 * Runs the second step of a stock movement screen: the user picks an article through a search
 * screen, enters units (or a serial number for serial-controlled articles), and each line is saved
 * to or deleted from a remote movement through REST calls made in AsyncTasks. The server assigns
 * the movement number on the first save, and that number is reused for every later save and
 * delete. Saved lines are kept in an in-memory list shown by the ListView. Before leaving, when
 * any line exists, the local Tarifa and Gremio tables are reloaded from the web service. The
 * activity only finishes once that refresh succeeds. The selected article is shared through the
 * static Comun.tarifa.
 */
package es.landezo.gservicios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.adapters.NumeroSerieSpinnerAdapter;
import es.landezo.gservicios.adapters.TarifaAlmacenAdapter;
import es.landezo.gservicios.entities.Gremio;
import es.landezo.gservicios.entities.LineaAlmacen;
import es.landezo.gservicios.entities.ListaGremiosResponse;
import es.landezo.gservicios.entities.ListaTarifasResponse;
import es.landezo.gservicios.entities.Respuesta;
import es.landezo.gservicios.entities.Tarifa;
import es.landezo.gservicios.entities.listaNumeroSerieResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlmacenSecondActivity extends AppCompatActivity {

    /**
     * Backed by the same list object as lineas, so each add or remove on lineas must be followed
     * by notifyDataSetChanged for the ListView to change.
     */
    private TarifaAlmacenAdapter adapter;
	
	private TextView lblArticulo;
	private TextView lblSinLineas;
    private EditText txtCantidad;
    private Spinner  spSerie;
    private Button   btnGrabar, btnFinalizar;
    private ListView lvArticulos;
	private LinearLayout lytSerie;
	
	/**
	 * dialog is shared by the save and delete tasks, dialog2 by the serial-number load and dialog3
	 * by the catalog refresh; onDestroy dismisses whichever is still showing.
	 */
	private ProgressDialog dialog, dialog2, dialog3;

	private String centro;
    private String operacion;
    private String almacen;
	/**
	 * Stays 0 until the first successful save, after which it holds the movement number returned
	 * by the server.
	 */
	private int    movimiento;
	/**
	 * Written by grabarLinea and read again in GrabaLineaArticuloTask.onPostExecute to build the
	 * saved line, so it holds the units of the most recent save request.
	 */
	private double unidades;
	/**
	 * Set by the spinner selection and reset to null whenever a new article comes back from the
	 * search screen.
	 */
	private String serie;
	private int    indiceLinea;
	/**
	 * Lines saved in the current movement, in save order; context-menu positions index into it
	 * directly.
	 */
	private List<LineaAlmacen> lineas;
	
	/**
	 * Kept so the spinner listener can map a selected position back to the serial string.
	 */
	private listaNumeroSerieResponse listaSerie;

	/**
	 * Request code used to recognise the article search result in onActivityResult.
	 */
	public static final int BUSCAR_ARTICULO_REQ = 100;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_almacen_second);
        
        //Cargando controles
        loadActivity();
        
        
        btnGrabar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the shared Comun.tarifa as the article, so an article must have come back
				// from the search screen before this does anything beyond showing a validation
				// toast.
				grabarLinea(String.valueOf(movimiento), 
							centro,
							operacion, 
							almacen,
						    Comun.tarifa,
					        serie);
                
				Comun.hideTeclado(getCurrentFocus(), AlmacenSecondActivity.this);

            }
		});
        
        
        spSerie.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
				// The spinner adapter is only set after listaSerie is assigned, so by the time a
				// selection event fires, position i is valid in that list.
				serie = listaSerie.getSerie().get(i);
			}
			
			@Override public void onNothingSelected(AdapterView<?> parent) {	}
		});
        
        
        btnFinalizar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finalizar starts the same refresh as back-with-lines, and the activity finishes
				// only if it succeeds.
				new LlenaArticulosTask().execute();
			}
		});
        
        
        
        lvArticulos.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
            @Override 
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                // Item id 0 is the value the click handler's case 0 matches; one item is added,
                // and the loop gives it its listener.
                menu.add(0, 0, 0, "Eliminar"); 

                for(int i = 0; i< menu.size(); i++)
                    menu.getItem(i).setOnMenuItemClickListener(new OnMenuItemClickListener() {
                    	@Override
						public boolean onMenuItemClick(MenuItem item) {
                            AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
                            
                            switch (item.getItemId()) {
                                case 0:
                                	// info.position is the clicked row, which matches the index in
                                	// lineas because the adapter is built on that list.
                                	indiceLinea = info.position;
                                	if (lineas != null && !lineas.isEmpty()) {
                                        borrarLinea(String.valueOf(movimiento), 
                                				    centro, 
                                				    operacion, 
                                				    almacen, 
                                				    lineas.get(indiceLinea));
                                	}
                                    return true;
                            }
                            return false;
                        }
                    });

            }
        });
		
	}
		
	private void loadActivity() {

		ActionBar ab = getSupportActionBar();
		if (ab != null)	{
			ab.setDisplayShowHomeEnabled(true);
			ab.setIcon(R.drawable.ic_launcher);
			ab.setTitle(this.getResources().getString(R.string.title_activity_almacen));
		}

        lblArticulo 	= findViewById(R.id.lblAlmacenArticulo);
        lblSinLineas 	= findViewById(R.id.lblAlmacenSinLineas);
        txtCantidad 	= findViewById(R.id.txtAlmacenCantidad);
        lvArticulos 	= findViewById(R.id.lvAlmacen);
        btnGrabar 		= findViewById(R.id.btnAlmacenGrabar);
        lytSerie 		= findViewById(R.id.lytAlmacenSerie);
        spSerie 		= findViewById(R.id.spAlmacenSerie);
        btnFinalizar 	= findViewById(R.id.btnAlmacenFinalizar);

        // The list must exist before the adapter is created, because the adapter and the tasks
        // share this same instance.
        lineas = new ArrayList<LineaAlmacen>();
    	adapter = new TarifaAlmacenAdapter(getApplicationContext(), lineas);
    	lvArticulos.setAdapter(adapter);
		movimiento = 0;
		
		// Cargando bundles
        Bundle extras = getIntent().getExtras(); 
        if (extras != null) {
        	// Any missing extra leaves the field null, which later blocks saving, loading serials
        	// and the info toast.
        	centro = (extras.getString("centro") != null ? extras.getString("centro") : null);
        	operacion = (extras.getString("operacion") != null ? extras.getString("operacion") : null);
        	almacen = (extras.getString("almacen") != null ? extras.getString("almacen") : null);

        }
        
	}

	private void mostrarInfo(String centro, String operacion, String almacen) {

		if (centro != null && operacion != null && almacen != null) {
		    // Only shown when all three values exist; an operacion of "0" prints the pickup label
		    // and any other value prints the return label.
		    Toast.makeText(
		    	this.getApplicationContext(), 

		    	"- Operario --> " + Comun.operario.getPersona().getDenominacionSocial() + System.getProperties().getProperty("line.separator") +
		    		   
		        "- Centro / Almacén --> " + (Comun.operario.getMaquina() != null ? Comun.operario.getMaquina().getMatricula() : "") + System.getProperties().getProperty("line.separator") +
		    	
		    	"- Centro / Almacén seleccionado --> " + centro + "/" + almacen + System.getProperties().getProperty("line.separator") +
		        
		        "- Operación --> " + (operacion.equals("0") ? "RECOGIDA MERCANCÍA" : "DEVOLUCIÓN MERCANCÍA") , 
		        
		        Toast.LENGTH_LONG)
		        .show();

		}
	}
	
	private void grabarLinea( String movimiento, String centro, String operacion, String almacen, Tarifa tarifa, String serie) {

		// Asignando a la variable unidades
		try {
			// Empty text and unparsable text both become 0, e.g. "2,5" throws
			// NumberFormatException because Double.parseDouble expects a dot, so it yields 0 and
			// the user gets "Inserte unidades".
			unidades = (txtCantidad.getText().toString().equals("") ? 0 : Double.parseDouble(txtCantidad.getText().toString()));
		} catch (NumberFormatException e) {
			unidades = 0;
		}
		
		if (unidades != 0) {
		    // A serial is required only when tipoControl is 4 or 5, which the code treats as
		    // serial-numbered; other types may be saved with serie null.
		    if (operacion != null && centro != null && almacen != null && movimiento != null && tarifa != null
		    		&& (serie != null || (tarifa.getTipoControl() != 4 && tarifa.getTipoControl() != 5))) {
		    	// The order here differs from this method's parameters: almacen goes before
		    	// operacion, because the task reads index 2 as almacen and index 3 as tipo.
		    	new GrabaLineaArticuloTask(serie).execute(	movimiento, 
		    												centro,
		    												almacen, 
		    												operacion, 
		    												String.valueOf(tarifa.getIdTarifa()),
		    												String.valueOf(unidades),
		    												serie);
	    		
		    } else
		        Toast.makeText(this.getApplicationContext(),"Rellene correctamente todos los campos", Toast.LENGTH_SHORT).show();

		} else 
			Toast.makeText(this.getApplicationContext(),"Inserte unidades", Toast.LENGTH_SHORT).show();
	}
	
	private void borrarLinea( String movimiento, String centro, String operacion, String almacen, LineaAlmacen linea) {

		if (linea != null) {

			// Resends the line's own tarifa id, units and serial so the server can match the line
			// being deleted; the parameter order matches GrabaLineaArticuloTask.
			new BorraLineaArticuloTask(linea).execute(	movimiento, 
														centro,
														almacen, 
														operacion, 
														String.valueOf(linea.getTarifa().getIdTarifa()),
														String.valueOf(linea.getUnidades()),
														linea.getSerie());
		}
	}
	
	private class LlenaNumeroSerieTask extends AsyncTask<String, Void, listaNumeroSerieResponse> {

		@Override
		protected void onPreExecute() {
			dialog2 = new ProgressDialog(AlmacenSecondActivity.this);
			dialog2.setMessage("Cargando números de serie...");
			dialog2.show();
		}
		
		@Override
		protected listaNumeroSerieResponse doInBackground(String... params) {
			
			// params are tarea, article id, centro and almacen in that order; onActivityResult
			// always sends "0" as tarea.
			String request = "&tarea=" + 	URLEncoder.encode(String.valueOf(params[0]))+
					         "&articulo=" + URLEncoder.encode(String.valueOf(params[1]))+
					         "&centro=" +	URLEncoder.encode(String.valueOf(params[2]))+
					         "&almacen=" +	URLEncoder.encode(String.valueOf(params[3]));
			
			// Runs off the UI thread; a null result is handled in onPostExecute as a load error.
			return CallRest.get(Comun.urlws, "listanumerosserie", Comun.usuario, Comun.password, request, listaNumeroSerieResponse.class);

		}

		@Override
		protected void onPostExecute(listaNumeroSerieResponse respuesta) {
			String mensajeError = "";

			// A response id of 1 means success here and in the save, delete and catalog calls
			// below; any other id carries the server's message in getMensaje.
			if (respuesta != null)

				if (respuesta.getRespuesta().getId() == 1) {
					// Forzando txtCantidad=1 y no permitiendo modificarse
					txtCantidad.setText("1");
					// A serial-numbered line always holds exactly one unit, so the quantity is set
					// to 1 and locked until a non-serial article is chosen.
					txtCantidad.setFocusable(false);
					
					// Seteando adapter del spinner con las series obtenidas
					lytSerie.setVisibility(View.VISIBLE);
					listaSerie = respuesta;
					spSerie.setAdapter(new NumeroSerieSpinnerAdapter(getApplicationContext(), listaSerie.getSerie()));
					
				}
				else{
					// On a failed serial load the article is dropped, so the next save attempt
					// fails validation until another article is picked.
					Comun.tarifa = null;
					lblArticulo.setText("Sin artículo seleccionado");
					mensajeError = respuesta.getRespuesta().getMensaje();
				}
					
			 else mensajeError = "Error al cargar números de serie";
				     
			if (!mensajeError.equals(""))
				Toast.makeText(getApplicationContext(), mensajeError, Toast.LENGTH_LONG).show();

			if (dialog2.isShowing())
				dialog2.dismiss();
		}

	}
	
	private class GrabaLineaArticuloTask extends AsyncTask<String, Void, Respuesta> {

		/**
		 * Captured when the task is created, so a spinner change while the request is running does
		 * not alter the serial stored on the new line.
		 */
		private String serie="";
		
		public GrabaLineaArticuloTask(String serie){
			this.serie=serie;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(AlmacenSecondActivity.this);
			dialog.setMessage("Grabando línea...");
			dialog.show();
		}
		
		/**
		 * movimiento, centro, tipo and tarifa must be integer strings and unidades must parse as a
		 * double, or the parsing here throws; the serial is appended only when the current
		 * Comun.tarifa is of type 4 or 5.
		 */
		@Override
		protected Respuesta doInBackground(String... params) {
			
			// ... 0 -> movimiento, 1 -> centro, 2 -> almacen, 3 -> tipo, 4 -> tarifa, 5 -> unidades, 6 -> serie
			String request = "&movimiento=" +Integer.parseInt(URLEncoder.encode(params[0]))+
					         "&centro="     +Integer.parseInt(URLEncoder.encode(params[1]))+
					         "&almacen="    +URLEncoder.encode(params[2])+
					         "&tipo="	    +Integer.parseInt(URLEncoder.encode(params[3]))+
					         "&tarifa="     +Integer.parseInt(URLEncoder.encode(params[4]))+
					         "&unidades="   +Double.parseDouble(URLEncoder.encode(params[5]));
			
			// Articulo con número de serie?
			if (Comun.tarifa!=null && (Comun.tarifa.getTipoControl() == 4 || Comun.tarifa.getTipoControl() == 5)) 
				request += "&serie="  +URLEncoder.encode(params[6]);			 
			
			return CallRest.get(Comun.urlws, "grabalineamvto", Comun.usuario, Comun.password, request, Respuesta.class);
		}
		
		@Override
		protected void onPostExecute(Respuesta respuesta) {
			String mensajeError = "";

			if (respuesta!=null)
				
				if (respuesta.getId()==1) {
					
					// Checked before movimiento is overwritten: the first successful save of a
					// movement hides the "no lines" label.
					if (movimiento==0) lblSinLineas.setVisibility(View.GONE);
					
				    // The server returns the movement number in the message field, e.g. "57", and
				    // later saves and deletes send 57 instead of 0.
				    movimiento = Integer.parseInt(respuesta.getMensaje());
				    
				    // Agregando el artículo recién grabado a la lista de líneas grabadas en el movimiento actual
				    LineaAlmacen l = new LineaAlmacen();
				    l.setTarifa(Comun.tarifa);
				    l.setUnidades(unidades);
				    // Total redondeado a dos decimales
				    double total = Math.round(unidades * Comun.tarifa.getImporte() * 100.0);
					// total is unidades × importe × 100, rounded, then divided back, e.g. 2.5 ×
					// 3.333 = 8.3325 → 833.25 → 833 → 8.33.
					l.setTotal(total / 100.0);

				    
				    // Non-serial lines keep whatever default serial LineaAlmacen has, and the
				    // delete call sends that value as params[6] without using it.
				    if (Comun.tarifa.getTipoControl() == 4 || Comun.tarifa.getTipoControl() == 5) 
				    	l.setSerie(serie);				    
				    
				    // Adding to lineas is what makes the line visible, because the adapter wraps
				    // the same list.
				    lineas.add(l); 
				    
				    // Seteando al adapter la nueva línea
				    adapter.notifyDataSetChanged();
				    
				    // Limpiando artículo y unidades
				    txtCantidad.setText("");
				    // Clearing the shared article forces a new search before the next save, and
				    // hiding the serial row matches the empty article label.
				    Comun.tarifa = null;
					lblArticulo.setText(getResources().getString(R.string.sinArticuloSeleccionado));
					lytSerie.setVisibility(View.GONE);

					mensajeError = "Línea grabada correctamente";
						
					
				} else mensajeError = respuesta.getMensaje();

			else mensajeError = "Error al grabar la línea";
			
			if (!mensajeError.equals(""))
				Toast.makeText(getApplicationContext(), mensajeError, Toast.LENGTH_LONG).show();

			if (dialog.isShowing())
				dialog.dismiss();
		}

	}
	
	private class BorraLineaArticuloTask extends AsyncTask<String, Void, Respuesta> {

		/**
		 * The exact object from lineas, so lineas.remove(linea) after success removes this entry
		 * and not merely an equal-looking one.
		 */
		private LineaAlmacen linea;
		
		public BorraLineaArticuloTask(LineaAlmacen linea){
			this.linea=linea;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(AlmacenSecondActivity.this);
			dialog.setMessage("Borrando línea...");
			dialog.show();
		}
		
		@Override
		protected Respuesta doInBackground(String... params) {
			
			// ... 0 -> movimiento, 1 -> centro, 2 -> almacen, 3 -> tipo, 4 -> tarifa, 5 -> unidades, 6 -> serie
			String request = "&movimiento=" +Integer.parseInt(URLEncoder.encode(params[0]))+
					         "&centro="     +Integer.parseInt(URLEncoder.encode(params[1]))+
					         "&almacen="    +URLEncoder.encode(params[2])+
					         "&tipo="	    +Integer.parseInt(URLEncoder.encode(params[3]))+
					         "&tarifa="     +Integer.parseInt(URLEncoder.encode(params[4]))+
					         "&unidades="   +Double.parseDouble(URLEncoder.encode(params[5]));
			
			// Articulo con número de serie?
			if (linea!=null && linea.getTarifa()!=null) {
			    // Here the serial rule is checked on the line's own tarifa, not on Comun.tarifa,
			    // because the selected article may have changed or been cleared since the line was
			    // saved.
			    if ( linea.getTarifa().getTipoControl()==4 || 
			    	(linea.getTarifa().getTipoControl()==5)) 
				
			    	request += "&serie="  +URLEncoder.encode(params[6]);
			 }			
			
			return CallRest.get(Comun.urlws, "borralineamvto", Comun.usuario, Comun.password, request, Respuesta.class);
		}
		
		@Override
		protected void onPostExecute(Respuesta respuesta) {
			String mensajeError = "";

			if (respuesta!=null)
				
				if (respuesta.getId()==1) {
				    
				    // Only removed locally after the server reports success; on failure the line
				    // stays listed and the server message is shown.
				    lineas.remove(linea);
				    
				    adapter.notifyDataSetChanged();
				    
					mensajeError = "Línea borrada correctamente";
						
					
				} else mensajeError = respuesta.getMensaje();

			else mensajeError = "Error al borrar la línea";
			
			if (!mensajeError.equals(""))
				Toast.makeText(getApplicationContext(), mensajeError, Toast.LENGTH_LONG).show();

			if (dialog.isShowing())
				dialog.dismiss();
		}

	}

    /**
     * Replaces the whole Tarifa table with lista inside one transaction and returns the sum of
     * ejecutaActualizacion's results over the inserts; LlenaArticulosTask reports a nonzero sum as
     * rows not inserted.
     */
    private int insertaTarifas(List<Tarifa> lista) {
    	
    	// Recorriendo todas las tarifas recibidas
		Iterator<Tarifa> iter = lista.iterator();
		Tarifa tarifa;
		ConexionBD meta=new ConexionBD(getApplicationContext());
		meta.openDataBase();
		meta.db.beginTransaction();
		// The DELETE runs inside the transaction, so the emptying and the reinserts are committed
		// together.
		int noInsertados=0;
		
		//Borrando tabla Tarifa
		meta.ejecutaActualizacion("DELETE FROM Tarifa");
		
		// Text values are built into the SQL with each single quote doubled, e.g. D'Or becomes
		// 'D''Or'; a null codigo or codBarras becomes the text 'null' through String.valueOf,
		// while a null descripcion becomes ''.
		while (iter.hasNext()) {
			tarifa = iter.next();
			
			// Insertando en BBDD la tarifa actual
			noInsertados+=meta.ejecutaActualizacion("INSERT OR REPLACE INTO Tarifa (idTarifa,codigo,descripcion,tipoTarifa,gremio,importe,tipoControl,codigoBarras,stock) VALUES(" +
												    tarifa.getIdTarifa() + ",'" +
												    String.valueOf(tarifa.getCodigo()).replaceAll("'","''") + "','" +
												    (tarifa.getDescripcion()==null ? "" : tarifa.getDescripcion().replaceAll("'","''"))+ "'," + 
												    tarifa.getTipotarifa() + "," +
												    tarifa.getGremio() + "," +
												    tarifa.getImporte() + "," +
												    tarifa.getTipoControl() + ",'" +
												    String.valueOf(tarifa.getCodBarras()).replaceAll("'","''")+ "'," +
												    tarifa.getStock() + ")"
												   );
		}
		
		// Guardando
	    meta.db.setTransactionSuccessful();
	    // setTransactionSuccessful is called unconditionally, so endTransaction commits whatever
	    // the inserts did.
	    meta.db.endTransaction();
	    meta.close();
		
		return noInsertados;
	}

    /**
     * Called from LlenaArticulosTask.doInBackground, so the network call and database work stay
     * off the UI thread; returns "" on success or an error message.
     */
    private String insertaGremios() {
		
    	// An empty query string is passed, so the service's full gremio list is requested.
    	ListaGremiosResponse gremiosResponse = CallRest.get(Comun.urlws, "listagremios",Comun.usuario, Comun.password,"", ListaGremiosResponse.class);
		String mensajeError = "";
		
		if (gremiosResponse != null)

			if (gremiosResponse.getRespuesta().getId() == 1) {
				
				// Recorriendo todos los gremios recibidos
				Iterator<Gremio> iter = gremiosResponse.getGremios().iterator();
				Gremio gremio;
				ConexionBD meta=new ConexionBD(getApplicationContext());
				meta.openDataBase();
				// Same pattern as insertaTarifas: the table is cleared and refilled in one
				// transaction, with denominacion quotes doubled.
				meta.db.beginTransaction();

				//Borrando tabla Gremio
				meta.ejecutaActualizacion("DELETE FROM Gremio");
				
				while (iter.hasNext()) {
					gremio = iter.next();
					
					// Insertando en BBDD el gremio actual
					meta.ejecutaActualizacion("INSERT OR REPLACE INTO Gremio (idGremio,denominacion,tipo) VALUES(" +
												    gremio.getIdGremio() + ",'" +
												    String.valueOf(gremio.getDenominacion()).replaceAll("'","''") + "'," +
												    gremio.getTipo() + ")"
												   );
				}
			    meta.db.setTransactionSuccessful();
			    meta.db.endTransaction();
			    meta.close();
				
			} else
				mensajeError = gremiosResponse.getRespuesta().getMensaje();
		
		else
			mensajeError = "Error de conexión";
		
		// An empty string tells LlenaArticulosTask that the refresh finished and the activity may
		// close.
		return mensajeError;
	}

    
	@Override 
	public void onBackPressed() {
		
		// With saved lines, back does not leave directly; it starts the catalog refresh, which
		// finishes the activity only on success.
		if (lineas.size() !=0 ) new LlenaArticulosTask().execute();
		else super.onBackPressed();
	}
	
    @Override
	public void onDestroy() {
		// Dismissing any dialog still showing avoids leaving a window attached to a destroyed
		// activity.
		super.onDestroy();
		if (dialog!=null)
			if (dialog.isShowing())
				dialog.dismiss();
		if (dialog2!=null)
			if (dialog2.isShowing())
				dialog2.dismiss();
		if (dialog3!=null)
			if (dialog3.isShowing())
				dialog3.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case BUSCAR_ARTICULO_REQ:
			// The result is read from Comun.tarifa rather than from the returned Intent.
			if (Comun.tarifa != null) {
				
					// Poniendo var tarifa a estructura con la tarifa seleccionada 
					lblArticulo.setText(Comun.tarifa.getDescripcion());
					// The previous article's serial doesn't carry over; the spinner sets the new one.
					serie = null;
					
					// Serial-numbered articles (types 4 and 5) load their serials instead of
					// unlocking the quantity field.
					if (Comun.tarifa.getTipoControl() == 4 || Comun.tarifa.getTipoControl() == 5) {
						// Serials are loaded only when resultCode is 2 and both centro and almacen
						// came in the extras; otherwise the serial row keeps its last state.
						if (resultCode == 2) 
							if (centro != null && almacen != null) 
								// Carga los números de serie para el artículo seleccionado en el centro/almacen seleccionado
								new LlenaNumeroSerieTask().execute("0", 
										 						   String.valueOf(Comun.tarifa.getIdTarifa()),
										 						   centro,
										 						   almacen);
							
					} else {
						// A non-serial article unlocks the quantity that a serial article may have
						// fixed at 1.
						txtCantidad.setText("");
						txtCantidad.setFocusableInTouchMode(true);
						txtCantidad.setFocusable(true);
						lytSerie.setVisibility(View.GONE);
					}
					
				
			} else if (resultCode == 3) {
				
				// Reached when no article is set and resultCode is 3; the screen is reset to the
				// no-article state.
				lblArticulo.setText("Sin artículo seleccionado");
				lytSerie.setVisibility(View.GONE);
	
				txtCantidad.setText("");
				txtCantidad.setFocusableInTouchMode(true);
				txtCantidad.setFocusable(true);
				
				Toast.makeText(getApplicationContext(), "No se ha encontrado ningún artículo", Toast.LENGTH_LONG).show();
			}	
		}

	}
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Cargando elementos del menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_almacen, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Obtener el id del item seleccionado 
		int id = item.getItemId();
		
		// Validar cada posible id
		switch (id) {
		case R.id.buscarArticulo:
			
			Intent intent = new Intent(AlmacenSecondActivity.this, SeleccionTarifaActivity.class);
			// The result comes back through onActivityResult with BUSCAR_ARTICULO_REQ.
			startActivityForResult(intent, BUSCAR_ARTICULO_REQ);
			break;
			
		case R.id.info:
			
			// Shows nothing unless centro, operacion and almacen all came in the extras.
			mostrarInfo(centro, operacion, almacen);
			return true;
			
		}
		
		// Si no coincide devolver false
		return false;
	}
   
	
	/**
	 * Downloads the article list, rewrites Tarifa and then Gremio, and closes the activity only
	 * when every step succeeds.
	 */
	public class LlenaArticulosTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			dialog3= new ProgressDialog(AlmacenSecondActivity.this);
			dialog3.setMessage("Actualizando datos, por favor espere...");
			dialog3.show();
		}
		/**
		 * "&articulo=" with no value is sent, so the full article list is requested.
		 */
		@Override
		protected String doInBackground(Void... params) {

			// Obteniendo listado de tarifas desde servicio web
			ListaTarifasResponse tarifasResponse = CallRest.get(Comun.urlws, "listaarticulos",Comun.usuario, Comun.password,"&articulo=", ListaTarifasResponse.class);

			String mensajeError = "";
			if (tarifasResponse != null) {
				if (tarifasResponse.getRespuesta().getId() == 1) {
					
					// A successful response with a null list skips the Tarifa rewrite but still
					// goes on to the gremios.
					if (tarifasResponse.getTarifas()!=null) {
						
						int noInsertados = insertaTarifas(tarifasResponse.getTarifas());
						
						// A nonzero sum from insertaTarifas becomes an error message, which also
						// skips the gremio refresh below.
						if (noInsertados != 0)
							mensajeError = "No se han insertado " + String.valueOf(noInsertados) + " registros";
					
					}
					
				} else
					mensajeError = tarifasResponse.getRespuesta().getMensaje();
			
			} else
				mensajeError = "Error al obtener Artículos";
				
			// Gremios are refreshed only after the articles step produced no error.
			if (mensajeError.equals(""))
				mensajeError = insertaGremios();
			
			return mensajeError;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!result.equals(""))	
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			else {
				// RESULT_OK and finish happen only on an empty result; on any error the user stays
				// on this screen and can retry.
				setResult(Activity.RESULT_OK);
		        finish();
			}
			
			// Dismissed after finish() as well, because finish does not tear the dialog down by
			// itself.
			if (dialog3.isShowing())
				dialog3.dismiss();
		}

	}

	
}
