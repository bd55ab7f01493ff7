/*
 * Checks, without the test server, that the manifest's launcher starts InicioActivity with its
 * login fields, buttons, custom font, title and settings menu item.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher activity of the manifest opens the whole start screen. */
@RunWith(RobolectricTestRunner.class)
public class InicioActivityTest {

    @Test
    public void laPantallaDeInicioSeAbreEntera() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent from the manifest, so the assertion fails if another
        // activity is marked as the launcher.
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(InicioActivity.class.getName(), lanzador.getComponent().getClassName());
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class, lanzador).setup().get();

        assertTrue(inicio.findViewById(R.id.txtLoginUsuario) instanceof EditText);
        assertTrue(inicio.findViewById(R.id.txtLoginPassword) instanceof EditText);
        assertTrue(inicio.findViewById(R.id.btnLoginEntrar) instanceof Button && inicio.findViewById(R.id.btnLoginEntrar).isShown());
        assertTrue(inicio.findViewById(R.id.btnInicioEntrarOficina) instanceof Button && inicio.findViewById(R.id.btnInicioEntrarOficina).isShown());
        TextView nombre = inicio.findViewById(R.id.lblAppName);
        // The app-name label uses the font loaded from the font asset at this path.
        assertEquals("font/NeoSansStd-BlackItalic.otf", shadowOf(nombre.getTypeface()).getFontDescription().getFamilyName());
        assertEquals(inicio.getString(R.string.title_activity_inicio), inicio.getSupportActionBar().getTitle());

        // Finds the settings item in the support toolbar's menu. Selecting it must be handled and
        // must start ConfiguracionActivity.
        Toolbar barra = inicio.findViewById(androidx.appcompat.R.id.action_bar);
        assertTrue(inicio.onOptionsItemSelected(barra.getMenu().findItem(R.id.menuInicioConfiguracion)));
        assertEquals(ConfiguracionActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }
}
