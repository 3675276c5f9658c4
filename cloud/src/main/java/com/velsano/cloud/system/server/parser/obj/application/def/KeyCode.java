/*
 * Lists key groups, each with an int bit value and the same value as hex text; for example, RED
 * carries 1 and "0x1". Both fields are package-private and set once by the constructor.
 */
package com.velsano.cloud.system.server.parser.obj.application.def;

public enum KeyCode {

    RED(0x1, "0x1"),
    GREEN(0x2, "0x2"),
    YELLOW(0x4, "0x4"),
    BLUE(0x8, "0x8"),
    NAVICATION(0x10, "0x10"),
    VCR(0x40, "0x40"),
    CHANNEL(0x80, "0x80"),
    INFO(0x100, "0x100"),
    MENU(0x200, "0x200"),
    NUMBERIC(0x400, "0x400"),
    CHAR(0x800, "0x800"),
    OTHER(0x1000, "0x1000"),
    BACK(0x1000, "0x1000"),
    INPUT(0x2000, "0x2000"),

    ;


    final int CODE;
    final String CODE_VALUE;

    KeyCode(int code, String codeVal) {
        this.CODE = code;
        this.CODE_VALUE = codeVal;
    }

}
