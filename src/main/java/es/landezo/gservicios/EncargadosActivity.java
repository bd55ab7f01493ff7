/*
 * Shows the supervisor menu with two buttons that both open EncargadosTareasPendientesActivity.
 * They pass "0" or "1" under "opcion" to choose pending tasks or pending services. The services
 * button is hidden in "Ascensores" mode.
 */
package es.landezo.gservicios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.landezo.gservicios.entities.Equipo;

import java.util.List;

public class EncargadosActivity extends AppCompatActivity {
    private TextView lblSeleccione;
    private Button btnTareasPendientes;
    private Button btnServPendientes;

    private TextView lblEquipo;

    private ProgressDialog dialog;

    private List<Equipo> equipos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encargados);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getResources().getString(R.string.title_activity_menu_encargado));
        }

        btnTareasPendientes=findViewById(R.id.btnEncargadosTareasPendientes);
        btnServPendientes=findViewById(R.id.btnEncargadosServiciosPendientes);

        // Only the visibility changes; the click listener is still attached below, but a GONE view
        // cannot be tapped.
        if (Comun.modoAplicacion.equals("Ascensores"))
            btnServPendientes.setVisibility(View.GONE);

        btnTareasPendientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(EncargadosActivity.this, EncargadosTareasPendientesActivity.class);
                // The option is sent as the String "0", not an int, so the receiving activity must
                // read it as a string.
                intent.putExtra("opcion", "0");
                startActivity(intent);
            }
        });

        btnServPendientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(EncargadosActivity.this, EncargadosTareasPendientesActivity.class);
                intent.putExtra("opcion", "1");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The dialog is dismissed only when it exists and is showing, so destroying the activity
        // without one does nothing.
        if(dialog!=null && dialog.isShowing())
            dialog.dismiss();
    }
}
