/*
 * Implemented by objects that supply a prepared ANRequest through getData().
 */
package com.landador.app.requests;

import com.androidnetworking.common.ANRequest;

public interface Request {

    ANRequest getData();

}
