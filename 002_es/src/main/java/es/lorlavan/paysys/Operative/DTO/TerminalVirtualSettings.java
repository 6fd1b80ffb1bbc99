/*
 * Two public flags, false until set, that toString prints by field name.
 */
package es.lorlavan.paysys.Operative.DTO;

/**
 * Payment methods a virtual terminal accepts.
 */
public class TerminalVirtualSettings {

    public boolean permitePaygold;

    public boolean permiteBizum;

    @Override
    public String toString() {
        return "TerminalVirtualSettings{permitePaygold=" + permitePaygold + ", permiteBizum=" + permiteBizum + '}';
    }
}
