/*
 * Sends the login form to the server over HTTP POST and reads a JSON reply whose "resp" field says
 * whether the login was accepted. The caller picks the client or taxi-driver flow with setCliente
 * or setTaxista, which set tipoActivity to 1 or 2. On success the client flow stores a
 * RegistroCliente in the local DataBase. The driver flow stores the "data" JSON, downloads the
 * profile and car images into the app's files directory and marks the driver available. The chosen
 * activity then gets either loginError(msj) or entrar(). If neither setter was called,
 * tipoActivity stays 0 and no activity is notified.
 */
package server;

import android.os.AsyncTask;
import android.util.Log;

import com.dratato.tlopezvega.Inicio;
import com.dratato.tlopezvega.LoginActivityTaxista;

import control.EncriptCode;
import control.Parametros;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import modelo.DataBase;
import modelo.Login;
import modelo.RegistroCliente;

import org.json.JSONObject;

public class Login_Logut extends AsyncTask<Void,Void,Void> {

    private Login login;
    private Inicio cliente;
    private LoginActivityTaxista taxista;
    private URL obj;
    private HttpURLConnection con;
    private BufferedReader in;
    private StringBuffer response;
    /**
     * The endpoint is read from Parametros once, when the object is created.
     */
    private String url= Parametros.getLogInOut(),inputLine,parametros,idUsuarioCliente,msj,data,ext,extCar;
    private JSONObject respuesta;
    private int responseCode;
    private int tipoActivity;
    /**
     * Becomes true only when the server accepts the login, and alone selects between the error and
     * success callbacks.
     */
    private boolean entrar;
    private DataBase db;
    private OutputStream os;
    private RegistroCliente registroCliente;
    private File file;

    /**
     * Starts with entrar false, so any path that never reaches acceptance reports msj as an error.
     */
    public Login_Logut(Login LoginApp) {
        entrar=false;
        login=LoginApp;
    }


    @Override
    protected Void doInBackground(Void... params) {

        try{
            // Only usuario and clave are URL-encoded as UTF-8; tipo, imei and modo are inserted as
            // they are, so they must not contain '&' or '='.
            parametros= "usuario="+URLEncoder.encode(login.getUsuario(), "UTF-8")+"&clave="+URLEncoder.encode(login.getClave(), "UTF-8")+"&tipo="+login.getTipo()+"&imei="+login.getImei()+"&modo="+login.getModo();

            obj=new URL(url);
            con = (HttpURLConnection) obj.openConnection();

            con.setRequestMethod("POST");
            // setDoOutput is required before getOutputStream so the form can be sent as the
            // request body; getBytes() uses the platform default charset.
            con.setDoOutput(true);

            os = con.getOutputStream();
            os.write(parametros.getBytes());
            os.flush();
            os.close();


            responseCode= con.getResponseCode();

            if(responseCode == HttpURLConnection.HTTP_OK){

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                respuesta=new JSONObject(response.toString());

                // A resp of 0 means rejection, and the server's "msj" text is what the activity
                // will show.
                if(respuesta.getInt("resp")==0){

                    msj=respuesta.getString("msj");

                }else{

                    // Any non-zero resp counts as acceptance.
                    entrar=true;

                    if(tipoActivity==1){
                       //CASO EN EL QUE EL ACTIVITY HAMADO ES EXCLUSIVAMENTE EL PARA CLIENTE
                       idUsuarioCliente=respuesta.getString("id");
                       // The id must parse as an int; the password is stored as whatever
                       // EncriptCode.MD5 returns for clave, not as typed.
                       registroCliente = new RegistroCliente (Integer.parseInt(idUsuarioCliente) ,login.getUsuario(),EncriptCode.MD5 ( login.getClave() ) );
                       registroCliente.setNombre(respuesta.getString("nombre"));
                       registroCliente.setApellido(respuesta.getString("apellido"));
                       registroCliente.setTelefono(respuesta.getString("telefono"));
                       registroCliente.setEmail(respuesta.getString("email"));

                    }else if(tipoActivity==2){
                        //CASO EN EL QUE EL ACTIVITY HAMADO ES EXCLUSIVAMENTE EL PARA TAXISTA
                        data=respuesta.getJSONObject("data").toString();

                        //OBTENER EXT DE LAS IMAGENES

                        //IMAGEN PERFIL
                        ext=
                        respuesta.getJSONObject("data").getString("imagen")
                                .substring(respuesta.getJSONObject("data").getString("imagen").lastIndexOf("."),respuesta.getJSONObject("data").getString("imagen").length()).trim();

                        //IMAGEN AUTO
                        extCar=
                        respuesta.getJSONObject("data").getString("img_car")
                                            .substring(respuesta.getJSONObject("data").getString("img_car").lastIndexOf("."),respuesta.getJSONObject("data").getString("img_car").length()).trim();


                        //DESCARGAR LA IMAGEN
                        downloadFile(Parametros.getUrlImagen()+respuesta.getJSONObject("data").getString("imagen"),
                                     new File(taxista.getFilesDir()+"/perfil", "tempImg" + ext),
                                     "perfil");

                        // Each extension runs from the last '.' to the end of the server path, so
                        // "x/foto.jpg" gives ".jpg" and the car file becomes tempImgCar.jpg inside
                        // the carro folder. Each downloadFile call empties its folder first, so
                        // only the latest image remains there.
                        downloadFile(Parametros.getUrlCarro()+respuesta.getJSONObject("data").getString("img_car"),
                                     new File(taxista.getFilesDir()+"/carro", "tempImgCar" + extCar),
                                     "carro");


                    }
                }

            }else{
                // Non-200 answers get the same generic connection message as exceptions.
                msj="Verifique su conexión y trate nuevamente.";
            }

        }catch (Exception error){
            Log.e("Login",""+error.getMessage());
            // Network, JSON or parse failures all land here; if the failure comes after entrar was
            // set, the success branch below still runs.
            msj="Verifique su conexión y trate nuevamente.";
        }


        // Reporting runs after the request whatever its outcome, dispatched on which setter was
        // called.
        if(tipoActivity==1){ //CASO CLIENTE
            if(!entrar) {
               cliente.loginError(msj);
            }else {
                try {
                    db= new DataBase(cliente);
                    db.abrir();
                    // Database errors are only logged, and entrar() is called even if the user was
                    // not saved.
                    db.crearUsuario(registroCliente);
                    db.cerrar();

                }catch (Exception error){
                    Log.e("ErrorDB",""+error.getMessage());
                }
                cliente.entrar();

            }
        }else if(tipoActivity==2){ //CASO TAXISTA
                if(!entrar) {
                    taxista.loginError(msj);
                }else {
                    try {
                        db= new DataBase(taxista);
                        db.abrir();
                        // Stores the username, the hashed password and the raw "data" JSON text,
                        // then marks the driver as available.
                        db.crearTaxista(login.getUsuario(), EncriptCode.MD5(login.getClave()),data );
                        db.setDisponibilidadTaxista(true);
                        db.cerrar();

                    }catch (Exception error) {
                    }
                    taxista.entrar();
                }

        }

        // Marks the task cancelled, so AsyncTask calls onCancelled instead of onPostExecute.
        cancel(true);

        return null;
    }


    @Override
    protected void onCancelled() {
        // Requests cancellation only while the task has not reached FINISHED.
        if (this.getStatus() != Status.FINISHED)
            this.cancel(true);
    }



    //Descargar Archivo
    private void downloadFile(String fileURL, File outputFile, String nombre) {
        try {

            // mkdir creates only this last level, which is enough because its parent is the app's
            // files directory.
            File directory = new File(taxista.getFilesDir()+"/"+nombre);


            // Verificar si existe el directorio para almacenar las imagenes
            if (!directory.exists()) {
                directory.mkdir(); //Crear el directorio en caso de q no exista
            }

            //Eliminar archivos de la carpeta
            if(directory.list()!=null) {
                // Deletes every file already in the folder, so an image with a different extension
                // from an earlier login does not linger; outputFile must lie in this same folder.
                for(String temp:directory.list()){
                    File f = new File(taxista.getFilesDir()+"/"+nombre+"/"+temp);
                    f.delete();
                }
            }


            URL u = new URL(fileURL);
            URLConnection conn = u.openConnection();

            DataInputStream stream = new DataInputStream(conn.getInputStream());

            DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));

            // Copies the body in 4096-byte chunks until read returns -1; any failure is swallowed,
            // which can leave the folder empty or the file partly written.
            byte[] buffer = new byte[4096];
            int leidos;
            while ((leidos = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, leidos);
            }
            stream.close();

            fos.flush();
            fos.close();



        } catch(Exception error) {
        }
    }


    /**
     * Selects the driver flow; if both setters are called, the last one decides tipoActivity.
     */
    public void setTaxista(LoginActivityTaxista taxista){
        tipoActivity=2;
        this.taxista=taxista;
    }

    /**
     * Selects the client flow and the Inicio activity that receives loginError or entrar.
     */
    public void setCliente(Inicio cliente){
        tipoActivity=1;
        this.cliente=cliente;
    }



}
