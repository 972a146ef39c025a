/*
 * Lists the three HTTP methods a request can use.
 */
package com.talradex;

public enum RequestMethod
{
    GET,
    POST,
    DELETE
};
