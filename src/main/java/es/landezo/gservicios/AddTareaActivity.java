/*
 * Collects the details of a new task and passes them on to the operator-choice screen. Only the
 * client name is required. The five fields travel as string extras to AddTareaOperarioActivity,
 * which is started for a result. When that screen returns RESULT_OK, this one also finishes with
 * RESULT_OK, so success reaches whoever opened it.
 */
package es.landezo.gservicios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AddTareaActivity extends AppCompatActivity {

	/**
	 * Request code that onActivityResult matches to recognise the reply from the operator screen.
	 */
	private static final int OPERARIO_REQ = 1000;
		
	private EditText txtAddDenominacion, txtAddDireccion, txtAddTelefono,
		txtAddDescripcion, txtAddObservaciones;
	private Button btnAddOperario;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tarea);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getResources().getString(R.string.grabar_tarea));
		}	
		
		txtAddDenominacion = findViewById(R.id.txtAddDenominacion);
		txtAddDireccion = findViewById(R.id.txtAddDireccion);
		txtAddTelefono = findViewById(R.id.txtAddTelefono);
		txtAddDescripcion = findViewById(R.id.txtAddDescripcion);
		txtAddObservaciones = findViewById(R.id.txtAddObservaciones);
		btnAddOperario = findViewById(R.id.btnNuevaTareaElegirOperario);
		btnAddOperario.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty client name blocks navigation; the other fields may be left blank and
				// are sent as empty strings.
				if (txtAddDenominacion.getText().toString().equals(""))
				{
					Toast.makeText(getApplicationContext(), "Rellene, al menos, el Cliente", Toast.LENGTH_SHORT).show();
				} else {
					// Pasar a la actividad de añadir operario
					Intent i = new Intent(AddTareaActivity.this, AddTareaOperarioActivity.class);
					Bundle b = new Bundle();
					
					b.putString("cliente", txtAddDenominacion.getText().toString());
					b.putString("descripcion", txtAddDescripcion.getText().toString());
					b.putString("direccion", txtAddDireccion.getText().toString());
					b.putString("telefono", txtAddTelefono.getText().toString());
					b.putString("observaciones", txtAddObservaciones.getText().toString());
					i.putExtras(b);
					
					startActivityForResult(i, OPERARIO_REQ);
				}
				
			}
		});
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case OPERARIO_REQ:
				switch (resultCode)
				{
				// Any other result code, such as the user backing out, leaves this screen open
				// with its fields intact.
				case RESULT_OK:
					// Volver a la actividad principal
					setResult(RESULT_OK);
					finish();
					break;
				}
				break;
		}
	}
}
