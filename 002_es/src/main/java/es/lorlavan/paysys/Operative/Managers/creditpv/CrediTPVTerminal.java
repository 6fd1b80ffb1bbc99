package es.lorlavan.paysys.Operative.Managers.creditpv;

import es.lorlavan.paysys.Operative.Managers.RedCLSTerminalData;

/**
 * Datos del terminal con los que se firman las peticiones de CrediTPV.
 */
class CrediTPVTerminal {

    private final RedCLSTerminalData terminalData;

    CrediTPVTerminal(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }

    String getSignatureKey() {
        return terminalData.getMerchantKey();
    }
}
