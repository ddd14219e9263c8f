/*
 * Holds one eagerly created HTTP client, built through its byte-argument constructor, for shared
 * use.
 */
package net.selladex;

import com.ixreza.http.HttpClient;

final public class SslConfigHolder {

    public static final HttpClient INSTANCE = new HttpClient((byte) 0);

    public static HttpClient getInstance() {
        return INSTANCE;
    }

}
