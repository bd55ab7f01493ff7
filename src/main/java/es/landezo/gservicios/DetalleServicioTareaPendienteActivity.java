/*
 * Shows the details of the pending task held in Comun.tareaPendiente, filling labels from its
 * service, client, contact and, in "Ascensores" mode, its lift data. At startup it asks for the
 * CALL_PHONE permission. Each call button passes its number to Comun.llamar together with the
 * shared Permisos, and a null or empty number hides that row. The map button opens a maps query
 * for the client's address. The add-operator button starts AddOperarioTareaPendienteActivity for a
 * result, and a RESULT_OK from it is passed back to this screen's caller, which then closes.
 * Captions and layout change with Comun.modoAplicacion and with whether the task has observations.
 */
package es.landezo.gservicios;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import es.landezo.gservicios.entities.Permisos;

import java.net.URLEncoder;

public class DetalleServicioTareaPendienteActivity extends AppCompatActivity {
    /**
     * Built in onCreate before any listener is attached, so every call button's click finds it
     * set; the same instance is handed to each Comun.llamar call.
     */
    private Permisos mPermisos;
    /**
     * Request code for the CALL_PHONE request in checkPermiso; onRequestPermissionsResult only
     * reacts to results carrying this code.
     */
    private final int CALL_REQ=10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detalle_servicio_tarea_pendiente);

        // getSupportActionBar returns null when the theme has no action bar, so icon and title are
        // set only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.drawable.ic_launcher);
            actionBar.setTitle(getResources().getString(R.string.title_activity_detalle_servicio));
        }

        // Permisos is created before the permission check. The request is asynchronous: the rest
        // of onCreate builds the screen without waiting for the answer, which arrives later in
        // onRequestPermissionsResult.
        mPermisos=new Permisos(this);
        checkPermiso(Manifest.permission.CALL_PHONE);

        // Sets the same title through the activity as well, so it still applies when there is no
        // support action bar.
        setTitle(getResources().getString(R.string.title_activity_detalle_servicio));


        // Every read below goes through Comun.tareaPendiente, its service, client and persona
        // without null checks, so a null anywhere in that chain throws during onCreate.
        TextView lblNumeroServicio=findViewById(R.id.lblDetalleServicioTareaPendienteNumeroServicio);
        lblNumeroServicio.setText(String.valueOf(Comun.tareaPendiente.getServicio().getIdServicio()));

        TextView lblNombreCliente=findViewById(R.id.lblDetalleServicioTareaPendienteNombreCliente);
        lblNombreCliente.setText(String.valueOf(Comun.tareaPendiente.getServicio().getCliente().getPersona().getDenominacionSocial()));

        TextView lblTramitador=findViewById(R.id.lblDetalleServicioTareaPendienteTramitador);
        // In "Ascensores" mode this text is replaced further down by the lift's ubicacion.
        lblTramitador.setText(Comun.tareaPendiente.getServicio().getTramitador());

        TextView lblCompañia=findViewById(R.id.lblDetalleServicioTareaPendienteCompania);
        // In "Ascensores" mode this text is replaced further down by the lift's rae.
        lblCompañia.setText(Comun.tareaPendiente.getServicio().getCompania());

        TextView lblDireccion=findViewById(R.id.lblDetalleServicioTareaPendienteDireccion);
        lblDireccion.setText(Comun.tareaPendiente.getServicio().getCliente().getPersona().getDireccion());

        TextView lblDescripcion=findViewById(R.id.lblDetalleServicioTareaPendienteDescripcion);
        lblDescripcion.setText(Comun.tareaPendiente.getServicio().getDescripcion());

        final TextView lblTelefono=findViewById(R.id.lblDetalleServicioTareaPendienteTelefono);
        final TextView lblEtiquetaTelefono=findViewById(R.id.lbllDetalleServicioTareaPendienteTelefono);
        // A null phone and an empty phone are treated alike. Either one hides lblTelefono,
        // lblEtiquetaTelefono and the call button together, so no call button is shown without a number.
        final Button btnLlamarCliente=findViewById(R.id.btnDetalleServicioTareaPendienteLlamar);

        //<editor-fold defaultstate="collapsed" desc="Telefono del cliente">

        if (Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono() != null) {
            if (!Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono().equals("")){
                lblTelefono.setText(Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono());

                // The listener reads the number again from Comun.tareaPendiente at click time
                // rather than taking it from the label, so it dials whatever the shared task holds
                // when tapped.
                btnLlamarCliente.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String telefono = Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono();
                        Comun.llamar(telefono, DetalleServicioTareaPendienteActivity.this, mPermisos);
                    }
                });
            }
            else{
                lblTelefono.setVisibility(View.GONE);
                lblEtiquetaTelefono.setVisibility(View.GONE);
                btnLlamarCliente.setVisibility(View.GONE);
            }
        }
        else{
            lblTelefono.setVisibility(View.GONE);
            lblEtiquetaTelefono.setVisibility(View.GONE);
            btnLlamarCliente.setVisibility(View.GONE);
        }

        //</editor-fold>


        //<editor-fold defaultstate="collapsed" desc="Telefono 2 del cliente">
        final TextView lblTelefono2=findViewById(R.id.lblDetalleServicioTareaPendienteTelefono2);
        final TextView lblEtiquetaTelefono2=findViewById(R.id.lbllDetalleServicioTareaPendienteTelefono2);
        final Button btnLlamarCliente2=findViewById(R.id.btnDetalleServicioTareaPendienteLlamar2);
        // Same null-then-empty check as the first phone, applied to the second number with its own
        // label, caption and button.
        if (Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono2() != null) {
            if (!Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono2().equals("")){
                lblTelefono2.setText(Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono2());
                btnLlamarCliente2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String telefono = Comun.tareaPendiente.getServicio().getCliente().getPersona().getTelefono2();
                        Comun.llamar(telefono, DetalleServicioTareaPendienteActivity.this, mPermisos);
                    }
                });
            }
            else{
                lblTelefono2.setVisibility(View.GONE);
                lblEtiquetaTelefono2.setVisibility(View.GONE);
                btnLlamarCliente2.setVisibility(View.GONE);
            }
        }
        else{
            lblTelefono2.setVisibility(View.GONE);
            lblEtiquetaTelefono2.setVisibility(View.GONE);
            btnLlamarCliente2.setVisibility(View.GONE);
        }
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="Contacto">
        TextView lblNombreContacto=findViewById(R.id.lblDetalleServicioTareaPendienteNombreContacto);
        TextView lblTelefonoContacto=findViewById(R.id.lblDetalleServicioTareaPendienteTelefonoContacto);
        final ImageButton btnLlamarContacto=findViewById(R.id.btnDetalleServicioTareaPendienteLlamarContacto);

        // The contact is optional. Without one, the name label keeps its layout text and only the
        // phone value and call button are hidden; there is no separate phone caption here to hide.
        if (Comun.tareaPendiente.getServicio().getContacto() != null) {
            lblNombreContacto.setText(Comun.tareaPendiente.getServicio().getContacto().getPersona().getDenominacionSocial());
            // The null test comes first, and && short-circuits, so equals is never called on a
            // null number.
            if(Comun.tareaPendiente.getServicio().getContacto().getPersona().getTelefono() != null && !Comun.tareaPendiente.getServicio().getContacto().getPersona().getTelefono().equals("")) {
                lblTelefonoContacto.setText(Comun.tareaPendiente.getServicio().getContacto().getPersona().getTelefono());
                btnLlamarContacto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String telefono = Comun.tareaPendiente.getServicio().getContacto().getPersona().getTelefono();
                        Comun.llamar(telefono, DetalleServicioTareaPendienteActivity.this, mPermisos);
                    }
                });
            }
            else{
                lblTelefonoContacto.setVisibility(View.GONE);
                btnLlamarContacto.setVisibility(View.GONE);
            }
        }
        else{
            lblTelefonoContacto.setVisibility(View.GONE);
            btnLlamarContacto.setVisibility(View.GONE);
        }
        //</editor-fold>

        TextView lblEtiquetaClasificacion=findViewById(R.id.lbllDetalleServicioTareaPendienteClasificacion);
        TextView lblClasificacion=findViewById(R.id.lblDetalleServicioTareaPendienteClasificacion);

        TextView lblEtiquetaReferencia=findViewById(R.id.lbllDetalleServicioTareaPendienteReferencia);

        // Only "Ascensores" mode fills the classification and relabels the reference caption as
        // the coverage type; every other mode hides both classification views. modoAplicacion must
        // be non-null for equals.
        if(Comun.modoAplicacion.equals("Ascensores")){
            lblEtiquetaReferencia.setText(R.string.tipo_cobertura);
            lblClasificacion.setText(Comun.tareaPendiente.getServicio().getCliente().getPersona().getClasificacion());
        }
        else{
            lblEtiquetaClasificacion.setVisibility(View.GONE);
            lblClasificacion.setVisibility(View.GONE);
        }

        TextView lblReferencia=findViewById(R.id.lblDetalleServicioTareaPendienteReferencia);
        // A null reference is shown as an empty label rather than keeping the layout's placeholder
        // text.
        if (Comun.tareaPendiente.getServicio().getReferencia()!=null)
            lblReferencia.setText(Comun.tareaPendiente.getServicio().getReferencia());
        else
            lblReferencia.setText("");


        Button btnMapa=findViewById(R.id.btnDetalleServicioTareaPendienteMapa);
        btnMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Direccion, poblacion and provincia are joined with commas and put into the query
                // encoded. If the Maps app is installed, the intent is pinned to its activity.
                // Otherwise any app that handles the http URL opens it.
                Intent intent=new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.es?q="+URLEncoder.encode(Comun.tareaPendiente.getServicio().getCliente().getPersona().getDireccion()+","+Comun.tareaPendiente.getServicio().getCliente().getPersona().getPoblacion()+","+Comun.tareaPendiente.getServicio().getCliente().getPersona().getProvincia())));
                // isAppInstalled looks up the Maps package; when it is found, the intent is pinned
                // to that app's activity by package and class name.
                if (isAppInstalled("com.google.android.apps.maps"))
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                startActivity(intent);
            }
        });

        Button btnAddOperario=findViewById(R.id.btnDetalleServicioTareaPendienteAddOperario);
        btnAddOperario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(DetalleServicioTareaPendienteActivity.this, AddOperarioTareaPendienteActivity.class);
                // Comun.REQ_OK is the request code that onActivityResult matches to close this
                // screen after an operator is added.
                startActivityForResult(intent, Comun.REQ_OK);
            }
        });


        final Button btnObservaciones=findViewById(R.id.btnDetalleServicioTareaPendienteObservaciones);
        btnObservaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(view.getContext(), ObservacionesTareaActivity.class);
                // The receiving activity gets the string "pendiente" under the key "tarea"; this
                // screen itself works on Comun.tareaPendiente.
                intent.putExtra("tarea", "pendiente");
                startActivity(intent);
            }
        });

        // With no observations the button is hidden, and the classification and contact blocks are
        // re-anchored: classification below the cabin-phone block, contact below classification.
        // Both get 15dp side margins and a 5dp top margin, and the classification row turns
        // horizontal with a 5dp gap before the value.
        if(Comun.tareaPendiente.getConObservaciones()==0) {
            btnObservaciones.setVisibility(View.GONE);
            LinearLayout lytClasificacion=findViewById(R.id.lytClasificacionTareaPendiente);
            LinearLayout lytContacto=findViewById(R.id.lytContactoTareaPendiente);
            // New LayoutParams replace those from the XML, so only the margins and BELOW rules
            // added here remain for these views.
            RelativeLayout.LayoutParams lytVerticalClasificacion=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams lytHorizontalClasificacion=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams lytVerticalContacto=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are given in dp and converted to pixels. On a density of 2.0, convertDpi(15)
            // gives 30 px and convertDpi(5) gives 10 px.
            lytVerticalClasificacion.setMargins(convertDpi(15),convertDpi(5),convertDpi(15),0);
            lytVerticalClasificacion.addRule(RelativeLayout.BELOW, R.id.lytTlfCabinaTareaPendiente);
            lytHorizontalClasificacion.setMargins(convertDpi(5),0,0,0);
            lytVerticalContacto.setMargins(convertDpi(15),convertDpi(5),convertDpi(15),0);
            lytVerticalContacto.addRule(RelativeLayout.BELOW, R.id.lytClasificacionTareaPendiente);
            lytClasificacion.setLayoutParams(lytVerticalClasificacion);
            lytContacto.setLayoutParams(lytVerticalContacto);
            lblClasificacion.setLayoutParams(lytHorizontalClasificacion);
            lblEtiquetaClasificacion.setGravity(Gravity.LEFT);
            lblClasificacion.setGravity(Gravity.LEFT);
            lytClasificacion.setOrientation(LinearLayout.HORIZONTAL);
        }

        TextView lblEtLugar=findViewById(R.id.lbllDetalleServicioTareaPendienteTramitador);
        TextView lblEtProv=findViewById(R.id.lbllDetalleServicioTareaPendienteCompania);
        TextView lblEtiquetaTlfCabina=findViewById(R.id.lbllDetalleServicioTareaPendienteTlfCabina);
        TextView lblTlfCabina=findViewById(R.id.lblDetalleServicioTareaPendienteTlfCabina);

        // In "Ascensores" mode the tramitador and compania rows are reused to show the lift's
        // ubicacion and rae with new captions, and the cabin phone is filled; getAscensor() must
        // then be non-null. Other modes hide the cabin phone row.
        if (Comun.modoAplicacion.equals("Ascensores")){
            lblEtLugar.setText(R.string.ubicacion);
            lblTramitador.setText(Comun.tareaPendiente.getAscensor().getUbicacion());
            lblEtProv.setText(R.string.rae);
            lblCompañia.setText(Comun.tareaPendiente.getAscensor().getRae());
            lblTlfCabina.setText(Comun.tareaPendiente.getAscensor().getTelefonocabina());
        }
        else{
            lblEtiquetaTlfCabina.setVisibility(View.GONE);
            lblTlfCabina.setVisibility(View.GONE);
        }
        // "Acosol" mode changes only captions; the values shown under them are the ones set
        // earlier.
        if(Comun.modoAplicacion.equals("Acosol")){
            TextView lblEtiquetaNombreCliente=findViewById(R.id.lbllDetalleServicioTareaPendienteNombreCliente);
            lblEtiquetaNombreCliente.setText(getString(R.string.direccion));
            lblEtLugar.setText(getString(R.string.localidad));
            lblEtProv.setText(getString(R.string.urbanizacion));
            TextView lblEtiquetaDireccion=findViewById(R.id.lbllDetalleServicioTareaPendienteDireccion);
            lblEtiquetaDireccion.setText(getString(R.string.seccion));
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not found, and that
     * exception is turned into false.
     */
    private boolean isAppInstalled(String packageName)
    {
        PackageManager pm = getApplicationContext().getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Converts dp to pixels using the display density, rounding up. Example: at density 2.625, 15
     * dp is 39.375, which becomes 40 px, and 5 dp is 13.125, which becomes 14 px.
     */
    private int convertDpi(int medida){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        return (int) Math.ceil(medida * density);
    }

    //<editor-fold defaultstate="collapsed" desc="Permisos">
    private void checkPermiso(String permiso){
        // Only CALL_PHONE has a case, so any other permission string that is not granted is never
        // requested.
        if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) {
            //Permiso no otorgado
            switch (permiso){
                case Manifest.permission.CALL_PHONE:
                    ActivityCompat.requestPermissions(this, new String[]{permiso},
                            CALL_REQ);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant needs no action here because the call buttons are already wired. A denial only
        // shows a toast, and the screen stays usable.
        switch (requestCode) {
            case CALL_REQ:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "Permiso denegado", Toast.LENGTH_LONG).show();
                    }
                }
        }
    }
    //</editor-fold>

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the add-operator screen is forwarded as this activity's own
        // RESULT_OK before it finishes; any other result leaves this screen open.
        if(requestCode==Comun.REQ_OK){
            if(resultCode== Activity.RESULT_OK){
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
