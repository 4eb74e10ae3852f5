/*
 * Obtains and caches the server-issued authentication record as one shared instance. The
 * constructor loads any record stored under AUTH_FILENAME. getSeed, getToken and getAppUserId each
 * call requestAuthenticationIfNeeded first. When no record is held, it fetches a nonce from
 * /auth/nonce, hands the nonce to the registered listener, then stores whatever record is held
 * afterwards. authenticate exchanges a nonce at /auth for the JSON record, and reset clears the
 * record in memory and on disk.
 */
package com.sydania.franklysdk.authenticate;

import android.content.Context;

import com.sydania.franklysdk.network.ServerGroup;
import com.sydania.franklysdk.network.util.IsoDateFormat;
import com.sydania.franklysdk.service.network.model.UserNetworkObject;
import com.sydania.franklysdk.util.StorageUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

public class Authenticator
{
    private final static String TAG = Authenticator.class.getSimpleName();
    /**
     * File name handed to StorageUtils; save, load and reset all use it, so the three stay in
     * step.
     */
    private static String AUTH_FILENAME = ".auth";
    public static final long ANONYMOUS_APP_USER_ID = 0L;



    /**
     * Called inside the synchronized requestAuthenticationIfNeeded with a fresh nonce. Only
     * authenticate and load assign a record, so the implementation has to lead to a successful
     * authenticate before it returns for the getters to receive data.
     */
    public interface OnAuthenticationRequestListener {
        public void onAuthenticationRequest(Authenticator authenticator, String nonce) throws IOException;
    }


    private OnAuthenticationRequestListener onAuthenticationRequestListener;



    /**
     * Stays null until the first getInstance call.
     */
    private static Authenticator INSTANCE = null;

    private Context context;
    /**
     * Null means no record is held, and the getters then start the nonce exchange; load and
     * authenticate set it, reset clears it.
     */
    private AuthenticationData authenticationData = null;



    /**
     * Private, so instances come only through getInstance; loading here lets a record saved in an
     * earlier run be reused without a network round trip.
     */
    private Authenticator(Context context)
    {
        this.context = context;
        load();

    }

    /**
     * Synchronized on the class so two threads racing on the first call cannot build two
     * instances. The application context is kept rather than the caller's, so an Activity is not
     * held for the process lifetime; later calls ignore their argument.
     */
    public static synchronized Authenticator getInstance(Context context)
    {
        if(INSTANCE == null)
            INSTANCE = new Authenticator(context.getApplicationContext());

        return INSTANCE;
    }


    public void authenticate(String nonce) throws IOException
    {
        // encodedPath replaces any path on the server URL, and addQueryParameter encodes the
        // nonce, e.g. nonce abc gives <server>/auth?identity_token=abc.
        HttpUrl url = HttpUrl.get(ServerGroup.getApplicationServer(context))
                .newBuilder()
                .encodedPath("/auth")
                .addQueryParameter("identity_token", nonce)
                .build()
        ;

        OkHttpClient httpClient = new OkHttpClient();

        Request request =  new Request.Builder()
                .get()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "Frankly-SDK/1.0.0 (Android)")
                .build();

        // execute blocks until the reply arrives, so this must not run on Android's main thread.
        Response response = httpClient.newCall(request).execute();
        // Any status other than 200 throws and leaves the current record untouched; nothing is
        // saved here, requestAuthenticationIfNeeded saves after the listener returns.
        if(response.code() == HttpURLConnection.HTTP_OK) {
            String content = response.body().string();
            // The adapter lets Gson read the Date fields of AuthenticationData and AppData.
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, IsoDateFormat.ISO_DATE_TYPE_ADAPTER).create();
            this.authenticationData = gson.fromJson(content, AuthenticationData.class);
        }
        else
            throw new IOException("Authentication failed: " + response);
    }

    /**
     * Returns the text between the first and last double quote, e.g. "\"abc\"" gives abc. The
     * input needs at least two quotes: with one or none the start index passes the end and
     * substring throws StringIndexOutOfBoundsException.
     */
    private String unquote(String string)
    {
        int firstQuote = string.indexOf('\"');
        int lastQuote  = string.lastIndexOf('\"');
        return string.substring(firstQuote + 1, lastQuote);
    }


    /**
     * No-op once a record is held. The listener is dereferenced without a check, so it must be set
     * before the first getter call. An IOException from the nonce request or the listener
     * propagates and skips save.
     */
    public synchronized void requestAuthenticationIfNeeded() throws IOException
    {
        if(authenticationData == null) {
            String nonce = retrieveNonce();
            onAuthenticationRequestListener.onAuthenticationRequest(this, nonce);
            save();
        }
    }

    public void setOnAuthenticationRequestListener(OnAuthenticationRequestListener onAuthenticationRequestListener)
    {
        this.onAuthenticationRequestListener = onAuthenticationRequestListener;
    }

    public synchronized int getSeed() throws IOException
    {
        requestAuthenticationIfNeeded();
        // seed is a primitive, so a reply lacking it reads as 0.
        return authenticationData.seed;
    }

    public synchronized String getToken() throws IOException
    {
        requestAuthenticationIfNeeded();
        return authenticationData.token;
    }


    /**
     * Any exception from storeSecure is swallowed and reported only as a false return.
     */
    private boolean save()
    {
        boolean success = false;

        try{
            StorageUtils.storeSecure(context, AUTH_FILENAME, authenticationData);
            success = true;
        } catch (Exception e) {}

        return success;
    }


    /**
     * If loading throws, the field keeps its null start value, so the first getter falls back to
     * the network exchange.
     */
    private boolean load()
    {
        boolean success = false;

        try{
            authenticationData = StorageUtils.loadSecure(context, AUTH_FILENAME, AuthenticationData.class);
            success = true;
        } catch (Exception e) {}

        return success;
    }

    /**
     * After this, the next getter performs a full new exchange.
     */
    public synchronized void reset()
    {
        authenticationData = null;
        StorageUtils.delete(context, AUTH_FILENAME);
    }

    public synchronized Long getAppUserId() throws IOException
    {
        requestAuthenticationIfNeeded();
        return authenticationData.appUserId;
    }




    /**
     * A non-200 reply throws IOException. The body is a quoted string, and unquote strips the
     * quotes.
     */
    private String retrieveNonce() throws IOException
    {
        // Retrieve a nonce.
        HttpUrl url = HttpUrl.get(ServerGroup.getApplicationServer(context))
                .newBuilder()
                .encodedPath("/auth/nonce")
                .build()
        ;

        OkHttpClient httpClient = new OkHttpClient();


        Request request =  new Request.Builder()
                .get()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .build();

        Response response = httpClient.newCall(request).execute();
        if(response.code() != HttpURLConnection.HTTP_OK)
            throw new IOException("Failed to get nonce: " + response);

        String content = response.body().string();
        return unquote(content);
    }






    /**
     * Gson fills these fields from the /auth reply by their SerializedName keys, and the same
     * object is written to and read from the auth file. Only seed, token and appUserId are read in
     * this class.
     */
    private static class AuthenticationData
    {
        @SerializedName("app")          AppData appData;
        @SerializedName("app_id")       Long appId;
        @SerializedName("app_user_id")  Long appUserId;
        @SerializedName("created_on")   Date createdOn;
        @SerializedName("expires_on")   Date expiresOn;
        @SerializedName("platform")     String platform;
        @SerializedName("role")         String role;
        @SerializedName("seed")         int seed;
        @SerializedName("token")        String token;
        @SerializedName("updated_on")   Date updatedOn;
        @SerializedName("user")         UserNetworkObject user;
        @SerializedName("version")      int version;
    }

    /**
     * Maps the nested app object of the reply.
     */
    private static class AppData
    {
        @SerializedName("created_on")           Date createdOn;
        @SerializedName("id")                   long id;
        @SerializedName("image_url")            String imageUrl;
        @SerializedName("name")                 String name;
        @SerializedName("partner_login_url")    String partnerLoginUrl;
        @SerializedName("partner_logout_url")   String partnerLogoutUrl;
        @SerializedName("updated_on")           Date updatedOn;
        @SerializedName("version")              long version;
    }





}
