/*
 * Declares no members, so an instance carries no data beyond its type.
 */
package com.dalbero.tvdshop.webservice.data;

public class CompleteRegisterResponse {
}
