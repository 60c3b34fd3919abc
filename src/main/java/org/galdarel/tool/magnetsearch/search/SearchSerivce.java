/*
 * Declares a Retrofit GET request whose path is the keyword, emitting parsed search entities.
 */
package org.galdarel.tool.magnetsearch.search;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface SearchSerivce {

    /**
     * Retrofit URL-encodes the keyword and resolves it against the base URL.
     */
    @GET("{keyword}")
    Observable<List<SearchEntity>> getHtml(@Path("keyword") String keyword);
}
