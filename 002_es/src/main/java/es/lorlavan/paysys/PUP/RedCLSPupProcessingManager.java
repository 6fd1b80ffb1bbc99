/*
 * Unwraps a framed pinpad response and turns it into a formatted string. responseProcess checks
 * the DLE STX header and finds the first DLE ETX trailer. It then verifies the two CRC bytes after
 * the trailer with RedCLSPupUtils.verifyCrc, strips header and trailer, and reads the first four
 * payload bytes as a decimal message id. The id selects one responseMsg method, which picks a
 * parser class from the PUP version in the configuration; all of them except responseMsg0060 throw
 * invalidPUPVersion for a version they do not list. Every method is static and keeps no state, so
 * calls need no order, and the isConfirmation overloads check acknowledgements on a separate path
 * that skips the frame checks.
 */
package es.lorlavan.paysys.PUP;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;
import es.lorlavan.paysys.Operative.DTO.RedCLSConfigurationPinPadData;
import es.lorlavan.paysys.Utils.Log;
import es.lorlavan.paysys.Utils.RedCLSErrorCodes;

/**
 * Holds no fields: each call reads the PUP version from the configuration it is given, so the same
 * bytes are parsed differently under two configurations with different versions.
 */
public class RedCLSPupProcessingManager {

    /**
     * Method that process the response message and format it according to the version of the request
     *
     * @param configurationPinPadData The pinpad configuration holding the PUP version
     * @param msg The response message
     * @return The message parsed according to its id and the PUP version, or an empty string for an unknown id.
     **/

    public static String responseProcess(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msg) throws RedCLSProcesoErroneoException {
        // Index just past the DLE ETX pair, which is where the two CRC bytes start; every path
        // that leaves it unset throws before the payload is sized from it.
        int final_datos;
        // Stays empty when the id matches no case in the switch below, and that empty string is
        // what an unknown id returns to the caller.
        String message = "";

        // Precondition: msg holds at least two bytes, since both are read before any length check.
        // The int constants DLE and STX compare equal to the signed bytes because both values are
        // below 0x80.
        if ((msg[0] == RedCLSPupUtils.DLE) && (msg[1] == RedCLSPupUtils.STX)) {
            final_datos = 0;
            // Scans from index 0, header included, and the bound msg.length - 1 keeps msg[i + 1]
            // inside the array.
            for (int i = 0; i < msg.length - 1; i++) {
                if ((msg[i] == RedCLSPupUtils.DLE) && (msg[i + 1] == RedCLSPupUtils.ETX)) {
                    //Fin de bloque. El puntero tiene la posicion del DLE ETX, sumamos 2 para evitar el DLE ETX.
                    final_datos = i + 2;
                    // verifyCrc sums bytes 2 to final_datos - 1, which is the payload plus DLE
                    // ETX, and compares the result with msg[final_datos] and msg[final_datos + 1].
                    // Example: an 11-byte frame with DLE at index 7 and ETX at 8 gives final_datos
                    // 9, so the CRC is read from indexes 9 and 10.
                    if (RedCLSPupUtils.verifyCrc(msg, final_datos)) {
                        Log.i("RedCLSPupProcessingManager", "CRC - Correcto");
                    } else {
                        // A bad CRC aborts the whole parse; no partial result reaches the caller.
                        throw new RedCLSProcesoErroneoException("response: CRC incorrecto.", RedCLSErrorCodes.malformedPinPadResponse);
                    }
                    // Only the first DLE ETX pair ends the block; any later pair is never
                    // examined.
                    break;
                } else {
                    // True only on the last loop step with no DLE ETX found, so a frame without a
                    // trailer fails here. A two-byte frame holding only DLE STX runs the loop once
                    // with i = 0 and throws at once.
                    if (i == msg.length - 2)
                        throw new RedCLSProcesoErroneoException("response: No se han encontrado caracteres de final de mensaje.", RedCLSErrorCodes.malformedPinPadResponse);
                }

            }
        } else {
            // Any first two bytes other than DLE STX are rejected before the trailer is searched
            // for.
            throw new RedCLSProcesoErroneoException("response: La cabecera no se encuentra formada correctamente", RedCLSErrorCodes.malformedPinPadResponse);
        }
        // Payload length is final_datos minus 2 header bytes minus 2 trailer bytes. Example: DLE
        // STX '0' '0' '1' '0' 'X' DLE ETX c1 c2 gives final_datos 9 and a 5-byte payload "0010X";
        // the CRC bytes and anything after them are not copied.
        byte[] msgResponse = new byte[final_datos - 2 - 2];
        // Starts at index 2 to skip DLE STX, so the payload begins with the message id.
        System.arraycopy(msg, 2, msgResponse, 0, final_datos - 2 - 2);

        // The first four payload bytes carry the id as ASCII decimal digits, so the payload must
        // be at least four bytes long or the copy throws.
        byte[] idMessageR = new byte[4];
        System.arraycopy(msgResponse, 0, idMessageR, 0, 4);
        // Leading zeros are harmless: "0010" parses to 10 and matches MSG0010. The String is built
        // with the platform default charset, and a non-numeric id throws NumberFormatException,
        // which this method does not catch.
        int msg_id = Integer.parseInt(new String(idMessageR));

        // Each branch passes the whole stripped payload, id digits included, to the parser.
        // MSG0080, MSG0110, MSG1000, MSG1003, MSG2000 and MSG2001 have no case and fall to the
        // default.
        switch (msg_id) {
            // Case labels are int constants whose values equal the four digits read as a decimal
            // number, for example MSG1010 = 1010.
            case RedCLSPupUtils.MSG0010:
                message = responseMsg0010(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0040:
                message = responseMsg0040(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0060:
                message = responseMsg0060(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0100:
                message = responseMsg0100(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0101:
                message = responseMsg0101(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0102:
                message = responseMsg0102(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0200:
                message = responseMsg0200(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0300:
                message = responseMsg0300(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0320:
                message = responseMsg0320(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG0400:
                message = responseMsg0400(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG1010:
                message = responseMsg1010(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG1011:
                message = responseMsg1011(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG1012:
                message = responseMsg1012(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG1013:
                message = responseMsg1013(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG1014:
                message = responseMsg1014(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG2010:
                message = responseMsg2010(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG2011:
                message = responseMsg2011(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG2012:
                message = responseMsg2012(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG2013:
                message = responseMsg2013(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG3010:
                message = responseMsg3010(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG4011:
                message = responseMsg4011(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG4012:
                message = responseMsg4012(configurationPinPadData, msgResponse);
                break;
            case RedCLSPupUtils.MSG4013:
                message = responseMsg4013(configurationPinPadData, msgResponse);
                break;
            // An unlisted id is not an error: the method returns the empty string set at the
            // start.
            default: // No message
                break;
        }
        // Returns whatever the selected parser produced; the frame and CRC checks above have
        // already passed by this point.
        return message;

    }

    /**
     * Parses a 0010 response. PUPv14, PUPv15, PUPv16 and PUPv17 each have their own parser, the
     * six codes PUPv18, 185, 186, 187, 190 and 191 share PupParser, and PUPv202 uses
     * PupMessageParser. All eleven version constants have a branch here, so only a code outside
     * that set throws.
     */
    private static String responseMsg0010(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        // The case labels must be compile-time constants; the static final int fields of
        // RedCLSPupUtils are, so the switch compiles against their values.
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseCardResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseCardResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseChipCardMessage(msgResponse);
                break;
            }
            // PUPv17 holds 171, so a configuration must report 171, not 17, to reach this branch.
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseCardReadRecord(msgResponse);
                break;
            }
            // PUPv18 holds 184. The fall-through groups it with the 185 to 191 codes so all six
            // share one parser call.
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseFullCardRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseCardReadResult(msgResponse);
                break;
            }
            // Reached for any version code not listed above. The invalidPUPVersion error code
            // keeps this case apart from the malformedPinPadResponse errors that responseProcess
            // raises for bad frames.
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 0040 response with the same per-version split as 0010, except that PUPv202 has no
     * case, so a PUPv202 configuration throws invalidPUPVersion for this message.
     */
    private static String responseMsg0040(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseSignedInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseSignedInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseSignedInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseSignedInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {

                message = PupParser.parseSignedInfo(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 0100 response. All eleven version constants have a branch: four single-version
     * parsers, the PupParser group of six, and PupMessageParser for PUPv202.
     */
    private static String responseMsg0100(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseOperationStatus(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseOperationResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseContactlessRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseContactlessRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseContactlessResponse(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 0101 response. All eleven versions are covered, with PUPv202 routed to
     * PupMessageParser.parseRespaResponse and the 184 to 191 group to
     * PupParser.parseTransactionResponse.
     */
    private static String responseMsg0101(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseTransactionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseTransactionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseTransactionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseTransactionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseTransactionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseRespaResponse(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 0102 response. All eleven versions are covered; the 184 to 191 group uses
     * PupParser.parseRespaRecord rather than a method named after the message.
     */
    private static String responseMsg0102(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseFullResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseFullResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseFullResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseFullResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseRespaRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseSignedTrackResponse(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 0200 response with every version constant handled, in the same four-single,
     * one-group, one-PUPv202 layout as 0010.
     */
    private static String responseMsg0200(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseCardData(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseCardData(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseCardDataMessage(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseCardDataRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseChipCardRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseCardDataResponse(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 0300 response. All eleven versions are covered, each group calling its own track or
     * card-status parser.
     */
    private static String responseMsg0300(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseTrack2Response(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseTrack2Response(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseTrackDataMessage(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseChipTrackRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseCardStatusRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseChipCardResponse(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 0320 response through an if-chain that accepts only 184, the codes 185 to 191, and
     * 202. Unlike the switch-based methods, 184 uses PupParser while 185 to 191 use
     * PupResponseParser3. PUPv14, PUPv15, PUPv16 and PUPv17 all throw.
     */
    private static String responseMsg0320(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        // getPupVersion is called again for each comparison, up to seven times before the final
        // else throws.
        if (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv18) {
            message = PupParser.parseRandomCardRecord(msgResponse);
        } else if ((configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv185) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv186) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv187) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv190) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv191)) {
            message = PupResponseParser3.parseResponse2(msgResponse);
        } else if (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv202) {
            message = PupMessageParser.parseTrackResponse2(msgResponse);
        } else {
            throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return message;
    }


    /**
     * Parses a 0400 response with the same accepted versions and the same 184-versus-185-to-191
     * split as 0320. Only the parser methods differ.
     */
    private static String responseMsg0400(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        if (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv18) {
            message = PupParser.parseEncryptedCardRecord(msgResponse);
        } else if ((configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv185) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv186) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv187) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv190) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv191)) {
            message = PupResponseParser3.parseFullResponse2(msgResponse);
        } else if (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv202) {
            message = PupMessageParser.parseMagneticCardResponse(msgResponse);
        } else {
            throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return message;
    }

    /**
     * Parses a 1010 response. Here PUPv202 falls into the PupParser group instead of using
     * PupMessageParser, so seven codes share PupParser.parseReadState.
     */
    private static String responseMsg1010(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseReadState(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseReadState(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseReadState(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseReadState(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseReadState(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 1011 response with the same version routing as 1010, including PUPv202 in the
     * PupParser group.
     */
    private static String responseMsg1011(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseReadStateOnly(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseReadStateOnly(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseReadStateOnly(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseReadStateOnly(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseReadStateOnly(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 1012 response with the same routing as 1010 and 1011; all eleven versions are
     * accepted.
     */
    private static String responseMsg1012(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseSelectionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseSelectionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseSelectionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseSelectionResponse(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseSelectionResponse(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 1013 response. Only the six codes from 184 to 191 are accepted, all through
     * PupParser.parseDefaultRecord, so PUPv14, PUPv15, PUPv16, PUPv17 and PUPv202 throw.
     */
    private static String responseMsg1013(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        if ((configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv18) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv185) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv186) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv187) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv190) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv191)) {
            message = PupParser.parseDefaultRecord(msgResponse);
        } else {
            throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return message;
    }

    /**
     * Parses a 1014 response. It accepts the same six codes as 1013 plus PUPv202, all through
     * PupParser.parseHeaderRecord.
     */
    private static String responseMsg1014(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        if ((configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv18) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv185) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv186) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv187) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv190) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv191) ||
                (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv202)) {
            message = PupParser.parseHeaderRecord(msgResponse);
        } else {
            throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return message;
    }


    /**
     * Parses a 2010 response. Every version has a branch, and PUPv202 uses
     * PupMessageParser.parseDeviceInfo2.
     */
    private static String responseMsg2010(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseDeviceInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseDeviceInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseDeviceInfoMessage(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv17: {
                message = PupRecordParser.parseTerminalInfoRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseDeviceInfoRecord(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseDeviceInfo2(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 2011 response. PUPv17 and PUPv202 have no case, so both throw invalidPUPVersion.
     */
    private static String responseMsg2011(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseConfirmation(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseConfirmation(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseConfirmation(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseConfirmation(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 2012 response. PUPv17 has no case and throws, while PUPv202 has its own
     * PupMessageParser branch.
     */
    private static String responseMsg2012(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseTerminalInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseTerminalInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseTerminalInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                message = PupParser.parseTerminalInfo(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv202: {
                message = PupMessageParser.parseTerminalInfo(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 2013 response. PUPv17 throws, and PUPv202 joins the PupParser group through
     * parseProcessRecord.
     */
    private static String responseMsg2013(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseProcessIndicator(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseProcessIndicator(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseProcessIndicator(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseProcessRecord(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 3010 response with the same coverage as 2013: no PUPv17 case, and PUPv202 grouped
     * with PupParser.
     */
    private static String responseMsg3010(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseUpdatedData(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseUpdatedData(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseUpdatedData(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseUpdatedData(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 4011 response. PUPv14, PUPv15 and PUPv16 have their own parsers, the seven codes
     * from 184 to 202 share PupParser, and PUPv17 throws.
     */
    private static String responseMsg4011(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseProgramFile(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseProgramFile(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseProgramFile(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseProgramFile(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 4012 response with the same routing as 4011.
     */
    private static String responseMsg4012(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseProgramBlock(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseProgramBlock(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseProgramBlock(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseProgramBlock(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }

    /**
     * Parses a 4013 response with the same parseConfirmation methods used for 2011. Unlike 2011,
     * it accepts PUPv202 through PupParser, while PUPv17 still throws.
     */
    private static String responseMsg4013(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                message = PupResponseParser.parseConfirmation(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                message = PupResponseParser2.parseConfirmation(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                message = PupChipMessageParser.parseConfirmation(msgResponse);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191:
            case RedCLSPupUtils.PUPv202: {
                message = PupParser.parseConfirmation(msgResponse);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("ResponseProccess: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }

        return message;
    }


    /**
     * Parses a 0060 response with no version check, so this method never throws invalidPUPVersion
     * itself. PUPv202 uses PupMessageParser, and every other value, including codes outside the
     * constants, uses the PupResponseParser method.
     */
    private static String responseMsg0060(RedCLSConfigurationPinPadData configurationPinPadData, byte[] msgResponse) throws RedCLSProcesoErroneoException {
        String message;
        if (configurationPinPadData.getPupVersion() == RedCLSPupUtils.PUPv202) {
            message = PupMessageParser.parsePinBlockResponse(msgResponse);
        } else {
            message = PupResponseParser.parsePinBlock(msgResponse);
        }
        return message;
    }

    /**
     * Asks the version's parser whether a reply is an acknowledgement. Only 14, 15, 16 and the
     * codes 184 to 191 are accepted, so PUPv17 and PUPv202 throw. The bytes are passed as
     * received, without the header, trailer or CRC checks of responseProcess.
     */
    public static boolean isConfirmation(RedCLSConfigurationPinPadData configurationPinPadData, byte[] message) throws RedCLSProcesoErroneoException {
        boolean result;
        switch (configurationPinPadData.getPupVersion()) {
            case RedCLSPupUtils.PUPv14: {
                result = PupResponseParser.isAcknowledged(message);
                break;
            }
            case RedCLSPupUtils.PUPv15: {
                result = PupResponseParser2.isAcknowledged(message);
                break;
            }
            case RedCLSPupUtils.PUPv16: {
                result = PupChipMessageParser.isAcknowledged(message);
                break;
            }
            case RedCLSPupUtils.PUPv18:
            case RedCLSPupUtils.PUPv185:
            case RedCLSPupUtils.PUPv186:
            case RedCLSPupUtils.PUPv187:
            case RedCLSPupUtils.PUPv190:
            case RedCLSPupUtils.PUPv191: {
                result = PupParser.isAcknowledged(message);
                break;
            }
            default:
                throw new RedCLSProcesoErroneoException("isConfirmation: PUP Version Incorrect", RedCLSErrorCodes.invalidPUPVersion);
        }
        return result;
    }

    /**
     * Version-free overload that always uses the parser chosen for PUPv14, whatever version the
     * pinpad is configured with.
     */
    public static boolean isConfirmation(byte[] message) throws RedCLSProcesoErroneoException {
        boolean result;
        result = PupResponseParser.isAcknowledged(message);
        return result;
    }
}
