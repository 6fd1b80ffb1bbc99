/*
 * Checks that a terminal's service list holds every required code. hasPermission wraps one code in
 * a list for hasAllServices, which returns false at the first code with no exact equals match, and
 * true when every code matches or none is requested.
 */
package es.lorlavan.paysys.Operative.Managers;

import java.util.Arrays;
import java.util.List;

class TerminalPermissions {
    protected static boolean hasPermission(RedCLSTerminalData terminal, String code){
        return TerminalPermissions.hasAllServices(terminal, Arrays.asList(code));
    }
    protected static boolean hasAllServices(RedCLSTerminalData terminal, List<String> services){
        List<String> availableServices = terminal.getServices();
        for( String target : services){
            boolean encontrado = false;
            for( String current : availableServices){
                if( current.equals(target)) {
                    encontrado = true;
                    break;
                }
            }
            if( encontrado == false ) return false;
        }

        return true;
    }
}
