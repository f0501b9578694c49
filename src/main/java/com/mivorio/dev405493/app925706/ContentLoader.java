/*
 * Declares the callback that receives either a loaded result or, on failure, the stream URI with
 * an error code.
 */
package com.mivorio.dev405493.app925706;

/**
 * Loads a stream server's content.
 */
public interface ContentLoader {

    /**
     * Receives the stats a stream server gave, or the stream URI and the reason it gave none.
     */
    interface Callback {
        void onLoaded(LoadResult result);

        /**
         * @param uri the stream's URI
         * @param code ShoutcastInfoTask.ERROR_UNPARSEABLE or ERROR_NO_ANSWER
         */
        void onError(String uri, int code);
    }
}
