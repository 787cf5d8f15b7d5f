/*
 * Stores a local SQLite database with the signed-in account, the signed-in driver record with
 * vehicle and payment data, chat messages, sound, vibration and alarm flags, service requests in
 * two directions, a km setting, a mobile status value and stop charges. abrir() must run first
 * because it builds the DBHelper and sets nDb, which every other public method uses. DBHelper
 * creates the schema on first open and, when the version number rises, adds missing tables and
 * columns. The "current" account and driver are the rows with activo = 1; the login methods set
 * that flag and salir clears it for every row. Most reads take only the first matching row and
 * return null, "" or a default when none matches.
 */
package modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

public class DataBase {


    /**
     * The database file name and the version number below are handed to SQLiteOpenHelper; the
     * remaining table-name strings are spliced into the SQL text of the queries.
     */
    private static String dbNombre = "db_ejemplo_t";
    private static String tablaConfig = "tb_config";
    private static String tablaNombre = "login";
    private static String tablaTaxista = "taxista";
    private static String tablaUbicacion = "tb_ubicacion";
    private static String tablaChat = "chat_ope";
    private static String tabSolicitud = "tb_solicitudes";
    private static String tabNotificacion = "tb_notificaciones";

    /**
     * Column-name strings used in both the CREATE TABLE statements and the queries. loginTaxista
     * and crearTaxista also assign parsed JSON values to several of these static fields, so their
     * value at a given moment depends on which of those calls ran last.
     */
    private static String id = "id";
    private static String usuario = "usuario";
    private static String clave = "clave";
    private static String unidad = "unidad";
    private static String activo = "activo";

    private static String nombre = "nombre";
    private static String vehiculo = "vehiculo";
    private static String color = "color";
    private static String anio = "anio";
    private static String telefono = "telefono";
    private static String email = "email";
    private static String descripcion = "descripcion";
    private static String placa = "placa";
    private static String estado = "estado";
    private static String lat = "lat";
    private static String lng = "lng";
    private static String t_update = "t_update";
    private static String modo = "";

    private static String tabEstado = "tb_estado_movil";

    private static String tabSolicitudTaxista = "tb_solicitudes_tax";

    private static String tabParada = "tb_parada";

    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. Raising it makes
     * onUpgrade run once on existing installs, while new installs get onCreate instead.
     */
    private static int version = 2;

    /**
     * The column list read by recibir.
     */
    private String[] columnas = new String[] { id, usuario, clave };
    private String[] columnasTaxista = new String[]{id, unidad, clave, nombre, telefono, email, descripcion, placa, estado, lat, lng, t_update};

    private Context ncontext;
    /**
     * Stays null until abrir() succeeds; any query before that throws.
     */
    private SQLiteDatabase nDb;
    private DBHelper dbHelper;
    /**
     * Scratch ContentValues, created fresh before each insert or update so that keys from an
     * earlier write are not carried over.
     */
    private ContentValues cv;
    /**
     * Shared cursor used by getKm and getEstadoMovil; the other reads use local cursors.
     */
    private Cursor cursor;
    private String convertJson;
    /**
     * Static, so one parsed JSON object is shared by every DataBase instance; getTaxista() also
     * returns it directly.
     */
    private static JSONObject jsonReslt;
    private ArrayList<MensajesChat> mensajes;
    private EstadoConfiguracion estadoConfiguracion;

    private Login login;

    private Cliente cliente;
    private Cliente clienteNotificacion;

    private String[] tipoUsuario;
    private String km;
    private int estadoMovil, estadoTax;
    private Taxista taxistaTmp;
    private Ubicacion ubicacion;


    /**
     * Only keeps the Context. No database is opened until abrir().
     */
    public DataBase(Context c){
        this.ncontext = c;
    }

    /**
     * Builds one line per login row as "id usuario clave\n". For example, rows (1, ana, x) and (2,
     * leo, y) give "1 ana x\n2 leo y\n"; an empty table gives "".
     */
    public String recibir(){
        String resultado = "";

        Cursor c = nDb.query(tablaNombre, columnas, null, null, null, null, null);
        int iId = c.getColumnIndex(id);
        int iUsuario = c.getColumnIndex(usuario);
        int iClave = c.getColumnIndex(clave);
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            resultado = resultado + c.getString(iId) + " " + c.getString(iUsuario) + " " + c.getString(iClave) + "\n";
        }

        return resultado;
    }

    /**
     * longBuscar != 0 looks up that id_registro, while 0 selects the active account instead. Only
     * the first row is read because of the break. The result is null when no row matches or
     * id_registro reads as an empty string. crearUsuario relies on that null to choose between
     * insert and update.
     */
    public RegistroCliente getUsuario(int longBuscar){

        RegistroCliente tempClte = null;
        Cursor c;
        if(longBuscar != 0){
            c = nDb.rawQuery("select id_registro, nombre, apellido, telefono, email, clave, usuario " +
                    " from " + tablaNombre +
                    " where id_registro = " + longBuscar ,new String[]{});
        } else {
            c = nDb.rawQuery("select id_registro, nombre, apellido, telefono, email, clave, usuario " +
                    " from " + tablaNombre +
                    " where activo = 1" ,new String[]{});
        }

        if (c != null) {
            // The loop runs at most once; it only serves to step to the first row.
            while (c.moveToNext()) {
                if (!c.getString(0).isEmpty()) {
                    tempClte = new RegistroCliente();
                    tempClte.setId(c.getInt(0));
                    tempClte.setNombre(c.getString(1));
                    tempClte.setApellido(c.getString(2));
                    tempClte.setTelefono(c.getString(3));
                    tempClte.setEmail(c.getString(4));
                    tempClte.setClave(c.getString(5));
                    tempClte.setUsuario(c.getString(6));
                }
                break;
            }
            c.close();
        }
        return tempClte;
    }

    /**
     * Returns the active account's id_registro as text, or "" when no row has activo = 1.
     */
    public String getIdUsuario(){
        String idUser = "";

        Cursor c = nDb.rawQuery("select id_registro from " + tablaNombre +
                " where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                idUser = idUser +  c.getString(0);
            }
            break;
        }

        return idUser;
    }

    /**
     * Finds the driver row whose server id (id_reg) matches and returns its local primary key as
     * text, or null. crearTaxista uses the null to decide whether to insert or to update.
     */
    public String getTaxista(int idTaxista){
        String taxista = null;

        Cursor c = nDb.rawQuery("select id from " + tablaTaxista +
                " where id_reg = " + idTaxista ,new String[]{});
        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                taxista = c.getString(0);
            }
            break;
        }
        return taxista;
    }

    /**
     * Returns the usuario value of the active account, or "" when nobody is signed in.
     */
    public String usuarioLogeado(){
        String usuarioL = "";

        Cursor c = nDb.rawQuery("select " + usuario + " from " + tablaNombre +
                " where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                usuarioL = usuarioL +  c.getString(0);
            }
            break;
        }
        return  usuarioL;
    }

    /**
     * Builds a Login from usuario and clave of the active account and sets its registration id
     * from id_registro. The result is also kept in the login field, which is reset to null first,
     * so a miss returns null.
     */
    public Login usuarioLogeadoC(){
        String usuarioL, claveT;
        login = null;

        Cursor c = nDb.rawQuery("select id_registro, " + usuario +", "+ clave + " from " + tablaNombre +
                " where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                usuarioL = c.getString(1);
                claveT = c.getString(2);
                login = new Login(usuarioL, claveT);
                login.setIdRegistro(c.getString(0));
            }
            break;
        }
        return login;
    }

    public String taxistaLogeado(){
        // This local variable hides the static column-name field of the same name, so the static
        // value is left unchanged.
        String usuario = "";
        Cursor c = nDb.rawQuery("select unidad from taxista where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                usuario = usuario +  c.getString(0);
            }
            break;
        }
        return usuario;
    }

    /**
     * Unlike usuarioLogeadoC, the Login here is built from the driver's nombre and unidad, not
     * from a password, and its registration id comes from id_reg. The result is null when no
     * driver row is active.
     */
    public Login taxistaLogeadoC(){
        String usuarioT, claveT = "";
        Cursor c = nDb.rawQuery("select nombre, unidad, id_reg from taxista where activo = 1" ,new String[]{});
        Login log = null;
        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                usuarioT = c.getString(0);
                claveT = c.getString(1);
                log = new Login(usuarioT, claveT);
                log.setIdRegistro(c.getString(2));
            }
            break;
        }

        return log;
    }

    /**
     * Returns the clave of the active account, or "".
     */
    public String getClave(){
        String claveT = "";

        Cursor c = nDb.rawQuery("select " + clave + " from " + tablaNombre +
                " where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                claveT = claveT +  c.getString(0);
            }
            break;
        }

        return claveT;
    }

    /**
     * Overwrites the row whose id_registro equals r.getId() and marks it active. Other rows keep
     * their activo value; salir is what resets the flag across the table.
     */
    public void login(RegistroCliente r){

        cv = new ContentValues();
        cv.put(usuario, r.getUsuario());
        cv.put(clave, r.getClave());
        cv.put("nombre", r.getNombre());
        cv.put("apellido", r.getApellido());
        cv.put("telefono", r.getTelefono());
        cv.put("email", r.getEmail());
        cv.put(activo, "1");

        nDb.update(tablaNombre, cv, "id_registro = ?", new String[]{String.valueOf(r.getId())});
    }

    /**
     * infoTaxi must be a JSON object that holds every key read here plus "id", "tipo_de_vehiculo"
     * and "pgo_hasta". Any missing key throws before execSQL, and the exception is logged, so
     * nothing is updated. taxistaU goes to unidad, usuarioT goes to clave, and estado is forced to
     * "1".
     */
    public void loginTaxista(String taxistaU, String usuarioT, String infoTaxi){
        try{
            jsonReslt = new JSONObject(infoTaxi);
            nombre = jsonReslt.getString("nombre");
            telefono = jsonReslt.getString("telefono");
            email = jsonReslt.getString("email");
            descripcion = jsonReslt.getString("descripcion");
            placa = jsonReslt.getString("placa");
            estado = "1";
            lat = jsonReslt.getString("lat");
            lng = jsonReslt.getString("lng");
            t_update = jsonReslt.getString("t_update");
            vehiculo = jsonReslt.getString("vehiculo");
            color = jsonReslt.getString("color");
            anio = jsonReslt.getString("anio");

            // The row is matched on id_reg equal to the JSON "id". The bound values follow the
            // order of the placeholders, so the two lists must stay aligned when columns are
            // added.
            nDb.execSQL("update taxista set " +
                    "unidad = ?" +
                    ", clave = ?" +
                    ", nombre = ?" +
                    ",telefono = ?" +
                    ",email = ?" +
                    ",descripcion = ?" +
                    ",placa = ?" +
                    ",estado = ?" +
                    ",lat = ?" +
                    ",lng = ?" +
                    ",t_update = ?" +
                    ",vehiculo = ?" +
                    ",color = ?" +
                    ",anio = ?" +
                    ",activo = '1', tipo_vehiculo = ?" +
                    ", pgo_hasta = ?" +
                    " " +
                    "where id_reg = " + jsonReslt.getInt("id") + ";",
                    new Object[]{taxistaU, usuarioT, nombre, telefono, email, descripcion, placa, estado,
                            lat, lng, t_update, vehiculo, color, anio,
                            jsonReslt.getString("tipo_de_vehiculo"), jsonReslt.getString("pgo_hasta")});

        } catch (Exception e){
            Log.e("Update T", "" + e.getMessage());
        }
    }

    /**
     * unidad is a text column, so the number is compared as a quoted string. For example, 25
     * matches the stored text '25'.
     */
    public void actualizaPago(int _unidad, String hasta){

        nDb.execSQL("update taxista set " +
                "pgo_hasta = ?" +
                " where " +
                unidad + " = '" + _unidad + "'", new Object[]{hasta});
    }

    /**
     * Turns the active driver row into a JSON object. strftime reformats pgo_hasta as
     * day/month/year, and JSONObject.quote escapes each text value. When no driver is active,
     * convertJson stays "", the JSONObject constructor throws, and the method returns null.
     */
    public JSONObject getTaxista(){
        convertJson = "";

        Cursor c = nDb.rawQuery("select unidad, nombre, vehiculo, color, anio, strftime('%d/%m/%Y', pgo_hasta) as pgo_hasta, id_reg, clasificacion, tipo_vehiculo, estado from taxista where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                convertJson = "{\"unidad\":" + JSONObject.quote(c.getString(0)) + "," +
                "\"nombre\": " + JSONObject.quote(c.getString(1))+ "," +
                 "\"pgo_hasta\": " + JSONObject.quote(c.getString(5))+ "," +
                 "\"vehiculo\":" + JSONObject.quote(c.getString(2)) + "," +
                 "\"color\":" + JSONObject.quote(c.getString(3)) + "," +
                 "\"anio\":" + JSONObject.quote(c.getString(4)) + "," +
                        "\"id_reg\":"+ JSONObject.quote(c.getString(6)) +"," +
                        "\"clasificacion\":"+ JSONObject.quote(c.getString(7)) +"," +
                        "\"tipo_vehiculo\":"+ JSONObject.quote(c.getString(8)) +"," +
                        "\"estado\":"+ JSONObject.quote(c.getString(9)) +"" +
                        "}";
            }
            break;
        }
        c.close();
        jsonReslt = null;
        try {
            jsonReslt = new JSONObject(convertJson);
        } catch (Exception e){}
        return jsonReslt;
    }

    /**
     * Reads unidad of the active driver as an int, using SQLite's text-to-integer conversion, and
     * returns 0 when no driver is active.
     */
    public int getUnidad(){
        int unidadNro = 0;
        Cursor c = nDb.rawQuery("select unidad from taxista where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                unidadNro = c.getInt(0);
            }
            break;
        }
        return unidadNro;
    }

    public void reelevo(int unidad){
    }

    /**
     * true writes estado '1' and false writes '0' on every active driver row.
     */
    public void setDisponibilidadTaxista(boolean estado){
        if (estado){
            nDb.execSQL("update taxista set estado = '1' where activo = 1;");
        }else {
            nDb.execSQL("update taxista set estado = '0' where activo = 1;");
        }
    }

    public void salir(String usuMail){
        // Clears activo on every account and driver row, so the "logged" queries above return
        // empty results afterwards.
        nDb.execSQL("update " + tablaNombre +" set " + activo + " = 0;");
        nDb.execSQL("update " + tablaTaxista +" set " + activo + " = 0;");
    }

    public void salir(){
        // Same as salir(String), and in addition resets the sound, vibration and alarm flags to 1
        // on every tb_config row.
        nDb.execSQL("update " + tablaNombre +" set " + activo + " = 0;");
        nDb.execSQL("update " + tablaTaxista +" set " + activo + " = 0;");

        //restablecer el setting
        nDb.execSQL("update tb_config set sonido = 1, vibrar = 1, despertador = 1;");
    }

    /*Chat*/
    public void guardarChat(String msj, int tipo, String hora){
        // hora is stored as given, and id comes from autoincrement. tipo is read back by
        // verMensajes as the first argument of MensajesChat.
        cv = new ContentValues();
        cv.put("msj", msj);
        cv.put("tipo", tipo);
        cv.put("hora", hora);
        nDb.insert(tablaChat, null, cv);
    }

    public ArrayList<MensajesChat> verMensajes(){
        // There is no ORDER BY, so messages come back in whatever order SQLite scans the table.
        // Rows with an empty msj are skipped. A new list is built on each call and also kept in
        // the mensajes field.
        Cursor c = nDb.rawQuery("select tipo, msj, hora from chat_ope",new String[]{});
        mensajes = new ArrayList<>();
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            if (!c.getString(1).isEmpty()) {
                mensajes.add(new MensajesChat(c.getInt(0),c.getString(1),c.getString(2)));
            }
        }
        c.close();
        return mensajes;
    }

    public void limpiarChat(){
        nDb.execSQL("delete from chat_ope;");
    }

    /**
     * Inserts config row 1 with all flags on when getEstadoConfiguracion reports none. Exceptions,
     * such as a duplicate id, are swallowed.
     */
    public void primeraConfiguracion(){
        try {
            if(getEstadoConfiguracion() == null){
                nDb.execSQL("insert into tb_config (id, sonido, vibrar, despertador) values (1, 1, 1, 1);");
            }
        }catch (Exception ex){

        }
    }

    /**
     * Creates row 1 with all flags on, or resets an existing row 1 back to 1,1,1.
     */
    public void setConfiguracion(){
        try {
            if(getEstadoConfiguracion() == null){
                nDb.execSQL("insert into tb_config (id, sonido, vibrar, despertador) values (1, 1, 1, 1);");
            }else {
                nDb.execSQL("update tb_config set sonido = 1, vibrar = 1, despertador = 1 where id = 1;");
            }
        }catch (Exception ex){

        }
    }

    /**
     * The alarm and sound setters only touch row id 1, so they do nothing until that row exists.
     */
    public void setDespertador(boolean estado){
        if(estado)
            nDb.execSQL("update tb_config set despertador = 1 where id = 1;");
        else
            nDb.execSQL("update tb_config set despertador = 0 where id = 1;");
    }

    public void setSonido(boolean estado){
        if(estado)
            nDb.execSQL("update tb_config set sonido = 1 where id = 1;");
        else
            nDb.execSQL("update tb_config set sonido = 0 where id = 1;");
    }

    /**
     * This update has no WHERE clause and sets vibrar on every tb_config row.
     */
    public void setVibrar(boolean estado){
        if(estado)
            nDb.execSQL("update tb_config set vibrar = 1;");
        else
            nDb.execSQL("update tb_config set vibrar = 0;");
    }

    /**
     * Reads row id 1. The first two columns go to the constructor in the order sonido, vibrar, and
     * despertador is set afterwards. The value is stored in, and returned from, the
     * estadoConfiguracion field.
     */
    public EstadoConfiguracion getEstadoConfiguracion(){
        Cursor c = nDb.rawQuery("select sonido, vibrar, despertador from tb_config where id = 1",new String[]{});
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            if (!c.getString(0).isEmpty()) {
                estadoConfiguracion = new EstadoConfiguracion(c.getInt(0),c.getInt(1));
                estadoConfiguracion.setDespertador(c.getInt(2));
            }
        }
        c.close();
        return estadoConfiguracion;
    }

    /**
     * The status number is written as quoted text into the int estado column of every active
     * driver row.
     */
    public void setEstadoUnidad(int estado){
        nDb.execSQL("update " + tablaTaxista +" set estado = '" + estado + "' where activo = 1;");
    }

    /**
     * Defaults to 1 when no driver row is active.
     */
    public int getEstadoUnidad(){
        estadoTax = 1;
        Cursor c = nDb.rawQuery("select estado from taxista where activo = 1" ,new String[]{});

        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                estadoTax = c.getInt(0);
            }
            break;
        }
        return estadoTax;
    }

    /**
     * Returns the first tb_solicitudes row with estado = 1, or null. lat and lng are text columns
     * read through getDouble, which relies on SQLite's numeric conversion.
     */
    public Taxista getSolicitud(){
        Cursor c = nDb.rawQuery("select "+
                "serv_id, unidad, nombre, vehiculo, color, lat, lng, telefono, foto, carro, tax_id, estado, estado_posicion from " + tabSolicitud + " where estado = 1",new String[]{});

        taxistaTmp = null;
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            if (!c.getString(0).isEmpty()) {
                taxistaTmp = new Taxista();
                taxistaTmp.setIdServicio(c.getString(0));
                taxistaTmp.setUnidad(c.getString(1));
                taxistaTmp.setNombre(c.getString(2));
                taxistaTmp.setVehiculo(c.getString(3));
                taxistaTmp.setColor(c.getString(4));
                taxistaTmp.setLat(c.getDouble(5));
                taxistaTmp.setLng(c.getDouble(6));
                taxistaTmp.setTelefono(c.getString(7));
                taxistaTmp.setUrlFoto(c.getString(8));
                taxistaTmp.setUrlCarro(c.getString(9));
                taxistaTmp.setIdTaxista(c.getString(10));
                taxistaTmp.setEstado(c.getInt(11));
                taxistaTmp.setEstadoPosicion(c.getInt(12));
            }
            break;
        }
        c.close();
        return taxistaTmp;
    }

    /**
     * Inserts a new row when no request has estado = 1; the defaults give estado 1 and
     * estado_posicion 0. If one is already active, the update instead targets the row with the
     * given serv_id, so a different serv_id updates no row and inserts nothing.
     */
    public void insertarSolicitud(Taxista taxista){
        if(getSolicitud() == null){
            cv = new ContentValues();
            cv.put("serv_id", taxista.getIdServicio());
            cv.put("unidad", taxista.getUnidad());
            cv.put("nombre", taxista.getNombre());
            cv.put("vehiculo", taxista.getVehiculo());
            cv.put("color", taxista.getColor());
            cv.put("lat", taxista.getLat());
            cv.put("lng", taxista.getLng());
            cv.put("telefono", taxista.getTelefono());
            cv.put("foto", taxista.getUrlFoto());
            cv.put("carro", taxista.getUrlCarro());
            cv.put("tax_id", taxista.getIdTaxista());
            nDb.insert(tabSolicitud, null, cv);
        }else {
            nDb.execSQL("update " + tabSolicitud + " set estado = 1, estado_posicion = 0 where serv_id = ?",
                    new Object[]{taxista.getIdServicio()});
        }
    }

    /**
     * getKm returns "" when row 1 is missing or empty, and then a row is inserted. Otherwise row 1
     * is updated. onCreate seeds row 1 with km 3, so on a fresh database the update path is taken.
     */
    public void insertarKm(String dato){
        if(getKm().equals("")){
            cv = new ContentValues();
            cv.put("km", dato);
            nDb.insert("tb_setting", null, cv);
        }else {
            nDb.execSQL("update tb_setting set km = ? where id = 1;", new Object[]{dato});
        }
    }

    //inserta la solicitud de un cliente
    public void insertSolicitud(Cliente clte){
        // A request is stored only when no row with this serv_id exists, so repeated deliveries of
        // the same request are ignored. The serv_id column is also declared unique.
        if(getSolicitudDeTaxista(clte.getId()) == null){
            cv = new ContentValues();
            cv.put("serv_id", clte.getId());
            cv.put("cliente", clte.getNombre());
            cv.put("direccion", clte.getDireccion());
            cv.put("detalle", clte.getDetalle());
            cv.put("telefono", clte.getTelefono());
            cv.put("lat", clte.getLat());
            cv.put("lng", clte.getLng());
            cv.put("tipoVeh", clte.getTipoVehiculo());
            cv.put("cantMini", clte.getCantMini());
            cv.put("sector", clte.getSector());
            cv.put("estado", clte.getEstado());
            cv.put("fecha", clte.getFecha());
            cv.put("lat_destino", clte.getLatDestino());
            cv.put("lng_destino", clte.getLngDestino());
            nDb.insert(tabSolicitudTaxista, null, cv);
        }
    }

    //Obtene la solicitud de un Taxista
    public Cliente getSolicitudDeTaxista(){
        // Returns the first request in state 1 or 9 (the states that
        // actualizarSolicitudTaxistaEstado and actualizarSolicitudTaxistaEstadoCancelar act on),
        // or null. Only this overload also fills estado and the destination coordinates.
        Cliente tempClte = null;

        Cursor c = nDb.rawQuery("select cliente, direccion, telefono, lat, lng, detalle, serv_id, estado, lat_destino, lng_destino from "
                + tabSolicitudTaxista + " where estado = 1 or estado = 9",new String[]{});
        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                tempClte = new Cliente();
                tempClte.setId(c.getInt(6));
                tempClte.setNombre(c.getString(0));
                tempClte.setDireccion(c.getString(1));
                tempClte.setTelfono(c.getString(2));
                tempClte.setLat(c.getString(3));
                tempClte.setLng(c.getString(4));
                tempClte.setDetalle(c.getString(5));
                tempClte.setEstado(c.getString(7));
                tempClte.setLatDestino(c.getString(8));
                tempClte.setLngDestino(c.getString(9));
            }
            break;
        }
        return tempClte;
    }

    //Obtiene la solicitud de un taxista por el ID
    public Cliente getSolicitudDeTaxista(int id){
        // Looks up by serv_id and fills the shared cliente field. It returns null when the row is
        // missing or its cliente text is empty.
        cliente = null;

        Cursor c = nDb.rawQuery("select cliente, direccion, telefono, lat, lng, detalle, serv_id from " + tabSolicitudTaxista + " where serv_id = " + id ,new String[]{});
        while (c.moveToNext()){
            if(!c.getString(0).isEmpty()) {
                cliente = new Cliente();
                cliente.setId(c.getInt(6));
                cliente.setNombre(c.getString(0));
                cliente.setDireccion(c.getString(1));
                cliente.setTelfono(c.getString(2));
                cliente.setLat(c.getString(3));
                cliente.setLng(c.getString(4));
                cliente.setDetalle(c.getString(5));
            }
            break;
        }

        return cliente;
    }

    public Cliente getSolicitudDeTaxistaNotificacion(){

        // Picks the newest request (highest id) in state 2 whose fecha is no more than one minute
        // in the past by local time. For example, a fecha of 10:00:00 qualifies until the clock
        // passes 10:01:00. fecha must be in a format SQLite's datetime() accepts; otherwise the
        // comparison yields NULL and the row is never returned.
        clienteNotificacion = null;

        Cursor c = nDb.rawQuery("select cliente, direccion, telefono, lat, lng, detalle, serv_id," +
                " tipoVeh, cantMini, sector from " + tabSolicitudTaxista + " where estado = 2 " +
                "and datetime(fecha, '+1 minutes') >= datetime('now', 'localtime') order by id desc limit 1",new String[]{});

        // LIMIT 1 means this loop runs at most once.
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            clienteNotificacion = new Cliente();
            clienteNotificacion.setId(c.getInt(6));
            clienteNotificacion.setNombre(c.getString(0));
            clienteNotificacion.setDireccion(c.getString(1));
            clienteNotificacion.setTelfono(c.getString(2));
            clienteNotificacion.setLat(c.getString(3));
            clienteNotificacion.setLng(c.getString(4));
            clienteNotificacion.setDetalle(c.getString(5));
            clienteNotificacion.setTipoVehiculo(c.getInt(7));
            clienteNotificacion.setCantMini(c.getInt(8));
            clienteNotificacion.setSector(c.getString(9));
        }
        c.close();

        return clienteNotificacion;
    }

    /**
     * Updates cliente, telefono and estado for the row with this serv_id. Failures are swallowed,
     * so the caller gets no sign that nothing changed.
     */
    public void actualizarSolicitudTaxista(Cliente c){
        cv = new ContentValues();
        cv.put("cliente", c.getNombre());
        cv.put("telefono", c.getTelefono());
        cv.put("estado", c.getEstado());
        try {
            nDb.update(tabSolicitudTaxista, cv, "serv_id = " + c.getId(), null);
        }catch (Exception e){

        }
    }

    public void actualizarSolicitudTaxistaCancelar(int clteID, int id){
        // Sets estado to the given value for the single request identified by clteID.
        nDb.execSQL("update " + tabSolicitudTaxista + " set estado = " + id + " where serv_id = " + clteID);
    }

    public void actualizarSolicitudTaxistaEstado(int id){
        // Moves every request in state 1 to the given state, whatever its serv_id.
        nDb.execSQL("update " + tabSolicitudTaxista + " set estado = " + id + " where estado = 1");
    }

    public void actualizarSolicitudTaxistaEstadoCancelado(int id){
        // Moves every request in state 9 to the given state.
        nDb.execSQL("update " + tabSolicitudTaxista + " set estado = " + id + " where estado = 9");
    }

    public void eliminarSolicitudTaxista(int serv_id){
        nDb.delete(tabSolicitudTaxista, "serv_id = " + serv_id, null);
    }

    public void solicitudTaxistaEliminarNotificaciones(){
        // Removes all requests in state 2, the rows that getSolicitudDeTaxistaNotificacion reads.
        nDb.execSQL("delete from " + tabSolicitudTaxista + " where estado = 2;");
    }

    public void solicitudTaxistaEliminarTodo(){
        nDb.execSQL("delete from " + tabSolicitudTaxista);
    }

    /**
     * Uses the shared cursor field. It returns "" when row 1 is missing or km is empty.
     */
    public String getKm(){
        km = "";
        cursor = nDb.rawQuery("select km from tb_setting where id = 1",new String[]{});
        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            if (!cursor.getString(0).isEmpty()) {
                km = cursor.getString(0);
            }
        }
        cursor.close();
        return km;
    }

    public void actualizarLatLngTaxistaSol(int idServicio, Double lat, Double lng){
        // The Double values are concatenated into quoted text, so a null argument is stored as the
        // text 'null'.
        nDb.execSQL("update " + tabSolicitud + " set lat = '" + lat + "', lng = '" + lng + "' where serv_id = "+ idServicio);
    }

    public void actualizarEstadoSolicitud(int estado){
        // States 11 and 8 are written to estado, which takes the request out of getSolicitud's
        // estado = 1 filter. Any other value goes to estado_posicion instead. For example, 3
        // leaves estado at 1 and sets estado_posicion to 3.
        if(estado == 11){
            nDb.execSQL("update " +
                    tabSolicitud + " set estado = " + estado +
                    " where estado = 1");
        }else if(estado == 8){
            nDb.execSQL("update " +
                    tabSolicitud + " set estado = " + estado +
                    " where estado = 1");
        }else {
            nDb.execSQL("update " +
                    tabSolicitud + " set estado_posicion = " + estado +
                    " where estado = 1");
        }
    }

    public void servicioTerminado(){
        // Deletes every row of tb_solicitudes, which ends the active request along with any older
        // ones.
        nDb.execSQL("delete from " + tabSolicitud + ";");
    }

    /**
     * Writes row id 1, which onCreate and onUpgrade both make sure exists. Errors are swallowed.
     */
    public void setEstadoMovil(int estado){
        try {
            nDb.execSQL("update " + tabEstado +" set estado = '" + estado + "' where id = 1;");
        }catch (Exception ex){

        }
    }

    /**
     * Returns 0 when row 1 is missing or empty.
     */
    public int getEstadoMovil(){
        estadoMovil = 0;
        cursor = nDb.rawQuery("select estado from "+ tabEstado +" where id = 1",new String[]{});

        for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()){
            if (!cursor.getString(0).isEmpty()){
                estadoMovil = cursor.getInt(0);
            }
            break;
        }
        cursor.close();
        return estadoMovil;
    }

    /**
     * Returns {count, sum of monto, sum of minutos} as strings for stops with estado = 1. The text
     * columns are converted by getDouble. For example, stops (minutos 5, monto 10) and (3, 2.5)
     * give {"2", "12.5", "8.0"}, and no stops give {"0", "0.0", "0.0"}.
     */
    public String[] getParadas(){
        String[] paradas = new String[3];
        int cant = 0;
        double monto = 0;
        double tiempo = 0;
        Cursor c = nDb.rawQuery("select id, monto, minutos from " + tabParada + " where estado = 1" ,new String[]{});
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            cant++;
            monto = monto + c.getDouble(1);
            tiempo = tiempo + c.getDouble(2);
        }
        paradas[0] = String.valueOf(cant);
        paradas[1] = String.valueOf(monto);
        paradas[2] = String.valueOf(tiempo);
        return  paradas;
    }

    public void guardarParada(String min, String monto){
        // New stops get estado 1 by default, so getParadas counts them right away.
        cv = new ContentValues();
        cv.put("minutos", min);
        cv.put("monto", monto);
        nDb.insert(tabParada, null, cv);
    }

    public void borrarParadas(){
        // Removes every stop, so getParadas returns zeros afterwards.
        nDb.execSQL("delete from tb_parada");
    }
/////////////////////////////////////////CRUD///////////////////////////////////////////

    private static class DBHelper extends SQLiteOpenHelper{
        private Cursor cr;
        private Cursor mCursor;
        private boolean regExistente;
        public DBHelper(Context context){
            // The file name and the version number together decide whether onCreate or onUpgrade
            // runs when getWritableDatabase is called.
            super(context, dbNombre, null, version);
        }

        /**
         * SQLiteOpenHelper runs this only when the file does not exist yet. It builds the full
         * current schema in one pass, and it seeds tb_setting and tb_estado_movil but not
         * tb_config, which primeraConfiguracion or setConfiguracion fill later.
         */
        @Override
        public void onCreate(SQLiteDatabase sql) {
            sql.execSQL("create table IF NOT EXISTS " +
                    tablaNombre + "( " +
                    id + " integer primary key autoincrement, " +
                    "id_registro int not null unique, " +
                    usuario + " text not null, " +
                    clave + " text not null, "+
                    activo + " integer nor null, " +
                    "nombre text, " +
                    "apellido text, " +
                    "email text, " +
                    "telefono text " +
                    "); "
            );
            sql.execSQL("create table IF NOT EXISTS "+
                    " taxista"+
                    "( "+
                    id  + " integer primary key autoincrement, "+
                    unidad + " text" + " not null, " +
                    clave  + " text" + " not null, " +
                    activo + " integer nor null, "+
                    nombre + " text, "+
                    vehiculo + " text" + " not null, "+
                    color + " integer" + " nor null, "+
                    anio + " text, "+
                    telefono + " text, "+
                    email + " text, " +
                    descripcion + " text, "+
                    placa + " text,  "+
                    estado + " int, "+
                    lat + " text, "+
                    lng + " text, "+
                    t_update + " text"+", " +
                    "pgo_hasta date, " +
                    "id_reg integer, " +
                    "clasificacion integer, " +
                    "tipo_vehiculo integer" +
                    ");"
            );
            sql.execSQL("create table if not exists tb_ubicacion " +
                    "(id integer primary key autoincrement, " +
                    "unidad text, " +
                    "lat text," +
                    "lng text" +
                    ");");

            sql.execSQL("create table if not exists " + tablaChat +
                    " (" +
                    "id integer primary key autoincrement, " +
                    "msj text, " +
                    "hora text, "+
                    "tipo integer" +
                    ");");

            sql.execSQL("create table if not exists " + tablaConfig +
                    " (" +
                    "id integer primary key autoincrement, " +
                    "sonido integer default 1, " +
                    "vibrar integer default 1, "+
                    "despertador integer default 1" +
                    ");");

            sql.execSQL("create table if not exists " + tabSolicitud +
                    " (" +
                    "id integer primary key autoincrement, " +
                    "serv_id integer not null, " +
                    "unidad integer, " +
                    "nombre text, " +
                    "vehiculo text, " +
                    "color text, "+
                    "lat text," +
                    "lng text, "+
                    "estado integer default 1, " +
                    "estado_posicion integer default 0, " +
                    "telefono text, "+
                    "foto text, "+
                    "carro text, "+
                    "tax_id integer, "+
                    "lat_destino text," +
                    "lng_destino text"+
                    ");");

            sql.execSQL("create table if not exists " + "tb_setting" +
                    "(" + "id integer primary key autoincrement," +
                    "km text default '3');");
            // The plain insert with a fixed id is fine here because onCreate runs on an empty
            // database.
            sql.execSQL("insert into tb_setting (id, km) values (1, 3);");

            // The unique serv_id makes a second insert for the same request fail instead of adding
            // a duplicate row.
            sql.execSQL("create table if not exists " + tabSolicitudTaxista +
                    "(" +
                    "id integer primary key autoincrement, " +
                    "serv_id integer not null unique, " +
                    "cliente text, " +
                    "direccion text, " +
                    "detalle text, " +
                    "telefono text, " +
                    "lat text, " +
                    "lng text, " +
                    "tipoVeh int default 1, " +
                    "cantMini int default 1, " +
                    "sector text, " +
                    "fecha text, " +
                    "estado integer default 1, " +
                    "lat_destino text, " +
                    "lng_destino text" +
                    ");");

            sql.execSQL("create table if not exists " + tabEstado +
                    " (" +
                    "id integer primary key autoincrement, " +
                    "estado integer default 1" +
                    ");");
            sql.execSQL("insert into tb_estado_movil(id, estado) values (1, 1);");

            sql.execSQL("create table if not exists " + tabParada +
                    "(" +
                    "id integer primary key autoincrement, " +
                    "minutos text, " +
                    "monto text, " +
                    "estado integer default 1" +
                    ");");
        }

        /**
         * Returns true when the row with that id exists and its estado reads as non-empty text.
         * onUpgrade uses it before seeding the mobile-state row.
         */
        protected boolean registroExistente(SQLiteDatabase sql,String tab, String _reg){
            regExistente = false;
            cr = sql.rawQuery("select estado from " + tab +" where id = " + _reg, new String[]{});
            while (cr.moveToNext()){
                if(!cr.getString(0).isEmpty())
                    regExistente = true;
                break;
            }
            cr.close();
            return  regExistente;
        }

        /**
         * Brings an older file up to the current schema without dropping data. Tables are created
         * if absent, and each column is added only when existsColumnInTable reports it missing, so
         * the steps can run against any earlier layout.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // This CREATE lacks the destination columns that onCreate has; the lat_destino and
            // lng_destino checks further down add them. The table must exist before those checks,
            // because existsColumnInTable returns false for a missing table and the ALTER would
            // then fail.
            db.execSQL("create table if not exists " + tabSolicitudTaxista +
                    "(" +
                    "id integer primary key autoincrement, " +
                    "serv_id integer not null unique, " +
                    "cliente text, " +
                    "direccion text, " +
                    "detalle text, " +
                    "telefono text, " +
                    "lat text, " +
                    "lng text, " +
                    "tipoVeh int default 1, " +
                    "cantMini int default 1, " +
                    "sector text, " +
                    "fecha text, " +
                    "estado integer default 1" +
                    ");");

            db.execSQL("create table if not exists " + tabEstado +
                    " (" +
                    "id integer primary key autoincrement, " +
                    "estado integer default 1" +
                    ");");

            db.execSQL("create table if not exists " + tabParada +
                    "(" +
                    "id integer primary key autoincrement, " +
                    "minutos text, " +
                    "monto text, " +
                    "estado integer default 1" +
                    ");");

            // Each ALTER is guarded because SQLite rejects adding a column that already exists,
            // which would abort the upgrade.
            if(!existsColumnInTable(db, tabSolicitudTaxista, "fecha")){
                db.execSQL("alter table " + tabSolicitudTaxista +" add column fecha text");
            }

            if(!existsColumnInTable(db, tabSolicitud, "tax_id")){
                db.execSQL("alter table " + tabSolicitud +" add column tax_id integer");
            }

            if(!existsColumnInTable(db, tabSolicitud, "lat_destino")){
                db.execSQL("alter table " + tabSolicitud +" add column lat_destino text");
            }

            if(!existsColumnInTable(db, tabSolicitud, "lng_destino")){
                db.execSQL("alter table " + tabSolicitud +" add column lng_destino text");
            }

            if(!existsColumnInTable(db, tabSolicitudTaxista, "lat_destino")){
                db.execSQL("alter table " + tabSolicitudTaxista +" add column lat_destino text");
            }

            if(!existsColumnInTable(db, tabSolicitudTaxista, "lng_destino")){
                db.execSQL("alter table " + tabSolicitudTaxista +" add column lng_destino text");
            }

            if(!existsColumnInTable(db, tabSolicitud, "estado_posicion")){
                db.execSQL("alter table " + tabSolicitud +" add column estado_posicion integer default 0");
            }

            if(!existsColumnInTable(db, "tb_config", "despertador")){
                db.execSQL("alter table " + "tb_config" +" add column despertador integer default 1");
            }

            if(existsColumnInTable(db, tabSolicitudTaxista, "serv_id")){
            }

            if(!existsColumnInTable(db, tabSolicitudTaxista, "tipoVeh")){
                db.execSQL("alter table " + tabSolicitudTaxista +" add column tipoVeh integer default 1");
            }

            if(!existsColumnInTable(db, tabSolicitudTaxista, "cantMini")){
                db.execSQL("alter table " + tabSolicitudTaxista +" add column cantMini integer default 1");
            }

            if(!existsColumnInTable(db, tabSolicitudTaxista, "sector")){
                db.execSQL("alter table " + tabSolicitudTaxista +" add column sector text");
            }

            if(!existsColumnInTable(db, tablaNombre, "nombre")){
                db.execSQL("alter table " + tablaNombre +" add column nombre text");
            }

            if(!existsColumnInTable(db, tablaNombre, "apellido")){
                db.execSQL("alter table " + tablaNombre +" add column apellido text");
            }

            if(!existsColumnInTable(db, tablaNombre, "email")){
                db.execSQL("alter table " + tablaNombre +" add column email text");
            }

            if(!existsColumnInTable(db, tablaNombre, "telefono")){
                db.execSQL("alter table " + tablaNombre +" add column telefono text");
            }

            // Seeds mobile-state row 1 when it is absent, since setEstadoMovil and getEstadoMovil
            // only address id 1.
            if(!registroExistente(db, tabEstado, "1")){
                db.execSQL("insert into tb_estado_movil(id, estado) values (1, 1);");
            }
        }

        /**
         * Returns false both when the column is absent and when the query fails, for example
         * because the table does not exist.
         */
        protected boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
            mCursor = null;
            boolean existe = false;
            try {
                // LIMIT 0 returns no rows, only the column names
                mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
                // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
                if (mCursor.getColumnIndex(columnToCheck) != -1)
                    existe = true;

            }catch (Exception Exp){
                // Something went wrong. Missing the database? The table?
            } finally {
                if (mCursor != null) mCursor.close();
            }
            return existe;
        }
    }

    //Si no existe lo crea, y si existe lo actualiza
    public boolean crearUsuario(RegistroCliente clte){
        // Returns true only when a new row was inserted. When an account with this id_registro
        // already exists, it is overwritten and reactivated through login(), and the result is
        // false.
        boolean valido = false;

        if (getUsuario(clte.getId()) == null){
            cv = new ContentValues();
            cv.put("id_registro", clte.getId());
            cv.put(usuario, clte.getUsuario());
            cv.put(clave, clte.getClave());
            cv.put("nombre", clte.getNombre());
            cv.put("apellido", clte.getApellido());
            cv.put("telefono", clte.getTelefono());
            cv.put("email", clte.getEmail());
            cv.put(activo, "1");
            if (nDb.insert(tablaNombre, null, cv) != -1){
                valido = true;
            }
        }else{
            login(clte);
        }


        return valido;
    }

    /**
     * Parses infoTaxi, then inserts a new active driver row when no row has id_reg equal to the
     * JSON "id", or otherwise passes the same arguments to loginTaxista. It returns true only on
     * insert. A missing JSON key throws before any write, and the method then logs the error and
     * returns false.
     */
    public boolean crearTaxista(String unidadT, String usuarioT, String infoTaxi){
        boolean valido = false;

        try{
            jsonReslt = new JSONObject(infoTaxi);
            nombre = jsonReslt.getString("nombre");
            vehiculo = jsonReslt.getString("vehiculo");
            color = jsonReslt.getString("color");
            anio = jsonReslt.getString("anio");
            telefono = jsonReslt.getString("telefono");
            email = jsonReslt.getString("email");
            descripcion = jsonReslt.getString("descripcion");
            placa = jsonReslt.getString("placa");
            estado = "1";
            lat = jsonReslt.getString("lat");
            lng = jsonReslt.getString("lng");
            t_update = jsonReslt.getString("t_update");

            // The lookup runs after all parsing, so a malformed payload never reaches either the
            // insert or the update.
            if (getTaxista(jsonReslt.getInt("id")) == null){
                cv = new ContentValues();
                cv.put(unidad, unidadT);
                cv.put(clave, usuarioT);
                cv.put("nombre", nombre);
                cv.put("vehiculo", vehiculo);
                cv.put("color", color);
                cv.put("anio", anio);
                cv.put("telefono", telefono);
                cv.put("email", email);
                cv.put("descripcion", descripcion);
                cv.put("placa", placa);
                cv.put("estado", "1");
                cv.put("lat", lat);
                cv.put("lng", lng);
                cv.put("t_update", t_update);
                cv.put(activo, "1");
                cv.put("pgo_hasta" , jsonReslt.getString("pgo_hasta"));
                cv.put("id_reg" , jsonReslt.getString("id"));
                cv.put("clasificacion" , jsonReslt.getString("clasificacion"));
                cv.put("tipo_vehiculo" , jsonReslt.getString("tipo_de_vehiculo"));
                if (nDb.insert(tablaTaxista, null, cv) != -1){
                    valido = true;
                }
            }else{
                loginTaxista(unidadT, usuarioT, infoTaxi);
            }

        } catch (Exception e){
            Log.e("Guardado insert", "" + e.getMessage());
        }

        return valido;
    }

    /**
     * Returns this so calls can be chained, as in new DataBase(ctx).abrir(). If opening throws,
     * the error is logged and nDb stays null.
     */
    public DataBase abrir(){

        try {
            dbHelper = new DBHelper(ncontext);
            nDb = dbHelper.getWritableDatabase();
        }catch (Exception e){
            Log.e("ErrorAbrir", "" + e.getMessage());
        }
        return this;
    }

    public void cerrar(){
        // Closing the helper also closes the database it opened. This throws when abrir() was
        // never called, because dbHelper is still null then.
        dbHelper.close();
    }

}
