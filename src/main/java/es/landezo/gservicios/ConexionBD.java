/*
 * Manages the app's local SQLite database gservicios.db and offers thin wrappers for queries,
 * statements and transactions. The constructor only sets the helper up; openDataBase must run
 * first, because every other method uses the db field it fills. onCreate builds the full schema
 * the first time the file is opened, and onUpgrade runs when DB_VERSION is higher than the stored
 * version. The wrappers print errors instead of throwing, returning a null cursor or the code 1,
 * and callers close cursors and the helper themselves.
 */
package es.landezo.gservicios;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ConexionBD extends SQLiteOpenHelper {

    /**
     * Public so callers such as Comun.insertaObservacion can drive transactions on it directly;
     * null until openDataBase runs.
     */
    public SQLiteDatabase db;
    private Context context;
    private static final String DB_NAME = "gservicios.db";
    /**
     * Raising this number makes existing installs run onUpgrade on their next open.
     */
    private static final int DB_VERSION = 50;

    public ConexionBD(Context context){
        super(context,DB_NAME,null,DB_VERSION);
        this.context=context;
    }

    public void openDataBase() throws SQLException {
        // Creates the file and calls onCreate on first use, or onUpgrade if the stored version is
        // lower.
        db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Configuracion(url varchar,urlLocal varchar,usuario varchar,password varchar)");
        db.execSQL("CREATE TABLE Tarifa(idTarifa int,codigo varchar,descripcion varchar,tipoTarifa int,gremio int,importe decimal,tipoControl int,codigoBarras varchar(15),stock decimal," +
                "PRIMARY KEY(idTarifa,tipoTarifa))");
        db.execSQL("CREATE TABLE Gremio(idGremio int,denominacion varchar,tipo int,PRIMARY KEY(idGremio))");
        db.execSQL("CREATE TABLE Foto(idFoto INTEGER PRIMARY KEY AUTOINCREMENT,idTarea int,idGremio int,path varchar,observaciones varchar,tipo int NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE FotoGasto(idGasto int, idTarea int, path varchar, PRIMARY KEY(idGasto))");
        db.execSQL("CREATE TABLE Ubicacion(latitud varchar,longitud varchar,noConecta boolean,observaciones varchar,Timestamp DATETIME DEFAULT CURRENT_TIMESTAMP)");
        db.execSQL("CREATE TABLE UltimaTarea(fecha varchar)");
        // Seeds the single Configuracion row that avisarTareas reads; usuario and password start
        // out NULL.
        db.execSQL("INSERT INTO Configuracion(url,urlLocal) values ('http://servidor.example/Partes/resources/','')");
        db.execSQL("CREATE TABLE LineaParte(idTarea int,linea int,idTarifa int,unidades float,descripcion varchar,importe float,tipoTarifa int,serie varchar(30),PRIMARY KEY(idTarea,linea))");
        db.execSQL("CREATE TABLE IncidenciaParte(idTarea int,idGremio int,tipo int,observaciones varchar,PRIMARY KEY(idTarea,idGremio))");
        // idTarea is the primary key, so each task has at most one Parte row; Comun counts rows
        // before inserting to respect this.
        db.execSQL("CREATE TABLE Parte(idTarea int,dni varchar,nombreFirma varchar,email varchar,observaciones varchar,terminado boolean,correo boolean,usuario varchar, password varchar, " +
                "pendienteFirma int,enviar int, sinFirma int, historico int, nombre_perjudicado varchar, area_perjudicado varchar, telefono_perjudicado varchar, " +
                "parentesco varchar, presupuesto int DEFAULT 0, fecha_fin varchar, PRIMARY KEY(idTarea))");
        db.execSQL("CREATE TABLE Firma(idTarea int,nombreFirma varchar,email varchar,observaciones varchar,usuario varchar,password varchar, PRIMARY KEY(idTarea))");
        db.execSQL("CREATE TABLE Trabajo(idTrabajo INTEGER PRIMARY KEY AUTOINCREMENT)");
        db.execSQL("CREATE TABLE Horas(idTarea int, tipo_hora int, fecha_entrada varchar, fecha_salida varchar)");
        db.execSQL("CREATE TABLE HorasEnviar(idTarea int, accion_actual int, fecha varchar)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("ALTER TABLE Parte ADD fecha_fin varchar");
        } catch(Exception e) {
            System.err.println(e.getMessage());
        }
    }
    //3. create method to query select statement
    public Cursor ejecutaConsulta(String query) {
        try {
            return db.rawQuery(query, null);
        } catch(Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
    }

    //4. create method to query update statement
    public int ejecutaActualizacion(String queryUpdate) {
        try {
            db.execSQL(queryUpdate);
            return 0;
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }

    // Igual que ejecutaActualizacion, con parámetros enlazados
    public int ejecutaActualizacion(String queryUpdate, Object[] argumentos) {
        try {
            // Each element of argumentos is bound to the matching ? placeholder, in order.
            db.execSQL(queryUpdate, argumentos);
            return 0;
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            return 1;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return 1;
        }
    }
    
    /**
     * Must be paired with finalizarTransaccion on the same open db.
     */
    public void iniciarTransaccion() {
        db.beginTransaction();
    }
    
    /**
     * Always marks the transaction successful before ending it, so this commits; there is no
     * rollback path here.
     */
    public void finalizarTransaccion() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
