/*
 * Plain holder for a vnocode, a ps string and a creation time, all public mutable fields.
 */
package com.chinamobile.app.lib.data;

import java.util.Date;

public class GV {

    public String vnocode;
    public String ps;
    public Date createAt;

}
