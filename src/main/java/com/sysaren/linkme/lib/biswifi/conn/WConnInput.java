package com.sysaren.linkme.lib.biswifi.conn;

/**
 * Package-private holder for up to seven string values. Each one stays null unless it is set.
 */
class WConnInput {
    String firstValue;
    String secondValue;
    String thirdValue;

    String fourthValue;
    String fifthValue;
    String sixthValue;
    String seventhValue;
}
