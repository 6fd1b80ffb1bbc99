/*
 * Serializable value object with the fuc, terminal and tipo of one terminal, set once in the
 * constructor and read through package-private getters.
 */
package es.lorlavan.paysys.clientServicesSSM.logintransparente;

import java.io.Serializable;

/**
 * Clase que contiene los datos necesarios de un terminal para realizar LT.
 */
public class RedCLSLoginTransAutologinTerminalData implements Serializable {

    private static final long serialVersionUID = 8730856959016539376L;

    private String fuc;
    private String terminal;
    /**
     * The -1 initializer is always overwritten by the constructor argument.
     */
    private int tipo = -1;

    public RedCLSLoginTransAutologinTerminalData(String fuc, String terminal, int tipo) {
        this.fuc = fuc;
        this.terminal = terminal;
        this.tipo = tipo;
    }

    String getFuc() {
        return fuc;
    }

    String getTerminal() {
        return terminal;
    }

    int getTipo() {
        return tipo;
    }
}
