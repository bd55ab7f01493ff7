/*
 * Records one Path from touch events and paints it over a white background. isFirmado turns true
 * once a touch has moved or lifted, and limpiar resets both the path and the flag. guardar renders
 * the same path into a bitmap the size of the view, so it needs a laid-out view with non-zero
 * width and height.
 */
package es.landezo.gservicios;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Signature pad: the finger draws a black stroke, and guardar writes it as a JPEG on white,
 * as firma<idTarea>.jpg in Comun.getPicturesDir(), where EnviaPartes and EnviaFirmas send it from.
 */
public class FirmaView extends View {

	/**
	 * Holds every stroke since the last limpiar; each ACTION_DOWN starts a new subpath, so
	 * separate strokes add up.
	 */
	private Path trazo = new Path();
	private Paint pincel = new Paint();
	/**
	 * A plain tap also sets this, because its ACTION_UP adds a line to the lift point.
	 */
	private boolean firmado;

	public FirmaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pincel.setAntiAlias(true);
		pincel.setColor(Color.BLACK);
		pincel.setStyle(Paint.Style.STROKE);
		pincel.setStrokeJoin(Paint.Join.ROUND);
		pincel.setStrokeCap(Paint.Cap.ROUND);
		pincel.setStrokeWidth(5f);
		setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(trazo, pincel);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a surrounding ScrollView from taking the stroke
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			trazo.moveTo(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			trazo.lineTo(event.getX(), event.getY());
			firmado = true;
			break;
		default:
			// Other actions, such as cancel, are not consumed and cause no redraw.
			return false;
		}
		invalidate();
		return true;
	}

	public boolean isFirmado() {
		return firmado;
	}

	public void limpiar() {
		trazo.reset();
		firmado = false;
		invalidate();
	}

	public void guardar(int idTarea) throws IOException {
		File dir = Comun.getPicturesDir();
		dir.mkdirs();
		File fichero = new File(dir, "firma" + idTarea + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Painted explicitly because the view background is not part of this bitmap and JPEG keeps
		// no transparency.
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(trazo, pincel);
		FileOutputStream salida = new FileOutputStream(fichero);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, salida);
		} finally {
			// Closed even if compress throws; an IOException from opening or closing the file
			// reaches the caller's try.
			salida.close();
		}
	}
}
