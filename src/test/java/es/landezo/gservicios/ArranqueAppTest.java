/*
 * Robolectric test that starts the app through its launcher intent, checks that the login screen
 * is shown and that the app points at the test server's URL, then logs in with user ascensores and
 * checks that MenuAscensoresActivity opens. Each screen is drawn to a PNG file with native
 * graphics, which the GraphicsMode annotation turns on. captura sizes its bitmap from the window,
 * so it only works once the activity is laid out.
 */
package es.landezo.gservicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app's start command (README): the launcher screen against the in-process stand-in, a login, and PNGs of both screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArranqueAppTest extends PruebaServidor {

    /** Draws the activity's window into <build dir>/<nombre> (the build dir holds test-classes). */
    private static File captura(Activity a, String nombre) throws Exception {
        View v = a.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which is why setup() must have laid
        // the window out first.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // Two getParentFile calls climb from the properties file to its folder and then one level
        // above it.
        File f = new File(new File(ClassLoader.getSystemResource("robolectric.properties").toURI()).getParentFile().getParentFile(), nombre);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla guardada en " + f);
        return f;
    }

    @Test
    public void arrancaEntraYGuardaLasPantallas() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class, lanzador).setup().get();
        assertEquals(servidor.getUrl(), Comun.urlws);
        assertTrue(inicio.findViewById(R.id.btnLoginEntrar).isShown());
        assertTrue(captura(inicio, "pantalla-inicio.png").length() > 0);

        shadowOf(inicio.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((EditText) inicio.findViewById(R.id.txtLoginUsuario)).setText("ascensores");
        ((EditText) inicio.findViewById(R.id.txtLoginPassword)).setText("1234");
        while (shadowOf(inicio).getNextStartedActivity() != null) ;
        // The empty loop above drains activity starts queued earlier, so the start read after this
        // click is the one the login triggers.
        inicio.findViewById(R.id.btnLoginEntrar).performClick();
        esperar();
        // abrir turns that intent into a running activity, which for user ascensores must be
        // MenuAscensoresActivity.
        Activity menu = abrir(shadowOf(inicio).getNextStartedActivity());
        assertTrue(menu instanceof MenuAscensoresActivity);
        assertTrue(captura(menu, "pantalla-menu.png").length() > 0);
    }
}
