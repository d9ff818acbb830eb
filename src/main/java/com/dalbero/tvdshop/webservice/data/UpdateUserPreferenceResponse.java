/*
 * An empty response type with no fields or methods.
 */
package com.dalbero.tvdshop.webservice.data;

public class UpdateUserPreferenceResponse{
    
}
