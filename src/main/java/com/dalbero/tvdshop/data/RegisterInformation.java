/*
 * Empty Serializable type with no fields or methods of its own.
 */
package com.dalbero.tvdshop.data;

import java.io.Serializable;

public class RegisterInformation implements Serializable
{
}
