/*
 * Builds and parses tag-length-value messages as uppercase hex. Callers add tags with addTAG,
 * which encodes each value as hex and stores it in a static map shared by every TLV instance.
 * getXML wraps the stored entries in markup nested inside the FC tag, getHexadecimal turns that
 * markup into tags with BER lengths, and getByte packs the hex pairs into bytes.
 * decryptHexadecimal goes the other way, walking a hex message tag by tag into a JSONObject.
 * Entries stay in the shared map until removeTAG or clear is called, so one message's tags carry
 * into the next unless cleared.
 */
package com.example.pcldemoapp;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TLV {

    /**
     * Pending tags, keyed by tag, holding uppercase hex values; being static, all instances read
     * and write the same entries.
     */
    private static HashMap<String , String> hashMap = new HashMap<String, String>();

    /**
     * Tag codes as hex strings; their one-, two- and three-byte forms must fit the tag rules
     * decryptHexadecimal uses to split tags.
     */
    public final String REQUEST = "FC";
    public final String RESPONSE = "FD";
    public final String REQUEST_REFERENCE = "DD";
    public final String REQUEST_TYPE = "DC";
    public final String STATUS_CODE = "CC";
    public final String STATUS_CODE1 = "CE";
    public final String REFERENCE_TO_TRANSACTION = "DE";
    public final String AUTHORIZED_OPTIONAL_AMOUNT = "9F02";
    public final String CVM_RESULT_FOR_TRANSACTION = "9F34";
    public final String CARD_TYPE = "42";
    public final String EMV_APPLICATION_DEDICATED_FILE_NAME = "84";
    public final String TRANSACTION_DATE = "9A";
    public final String TRANSACTION_TIME = "9F21";
    public final String TRANSACTION_EMV_CRYPTOGRAM = "9F26";
    public final String CARD_TECHNOLOGY = "9F39";
    public final String PAN_MASKED = "DF5A";
    public final String FARE_AMOUNT = "DFFE40";
    public final String TIP_AMOUNT = "DFFF21";
    public final String EXTRA_AMOUNT = "DFFF24";
    public final String TRANSACTION_ID = "DFFE53";
    public final String AUTHORIZATION_TYPE = "DFFF01";
    public final String SUCCESS_OR_FAILURE_OPERATION = "DFFF02";
    public final String REQUEST_STATUS_TEXT_MESSAGE = "DFFF09";
    public final String POS_ENTRY_MODE = "DFFF0F";
    public final String EXTERNAL_DEVICE_ID = "DFFF25";
    public final String ADDITIONAL_FEE = "DFFF26";
    public final String DEFERRED_FEES = "DFFF27";
    public final String RECEIPT_NUMBER = "DFFF29";
    public final String CARDHOLDER_NAME = "DFFF30";
    public final String COMMERCE_RECEIPT = "DFFF03";
    public final String CLIENTS_RECEIPT = "DFFF04";
    public final String UNIQUE_TRANSACTION_ID = "DFFF31";
    public final String FEE_AMOUNT = "DFFF2E";
    public final String CASHIER_OR_EMPLOYEE_NUMBER = "DFFF2B";
    public final String RESPONSE_MESSAGE = "DFFF2C";
    public final String CASHIER_NUMBER = "DFFF2D";
    public final String ADDITIONAL_DATA_CONTAINER = "DFFF34";
    public final String LOT_NUMBER = "DF8007";

    public final String UNKNOWN = "DF40";

    /**
     * Returns the message as bytes by pairing hex digits, e.g. "FC03DD010A" gives five bytes, FC
     * becoming -4 as a signed byte; any exception gives null rather than a partial array.
     */
    public byte[] getByte(){
        byte[] bytes = null;
        try {
            String xml = getXML();
            String hexa = getHexadecimal(xml);
            int i = 0;
            int j = 0;
            bytes = new byte[hexa.length()/2];
            while (i < hexa.length()) {
                String hexByte = hexa.substring(i, i+2);
                int intValue = Integer.decode("0x"+hexByte);
                bytes[j] = (byte)intValue;
                i+=2;
                j++;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    /**
     * Converts getXML markup into hex: spaces and newlines are dropped, the text is split at each
     * "<x", and each piece adds its tag, then, if text follows the ">", the value's length and the
     * value up to the next "</". For "<xFC><xDD>0A</xDD></xFC>" the pieces give "FCDD010A".
     */
    public String getHexadecimal(String tempData) {
        String data = tempData.replace("\n", "");
        data = data.replace(" ", "");
        String result = "";
        String[] tags = data.split("<x");
        int i=0;
        while(i < tags.length) {
            String[] subData = tags[i].split(">");
            // Pieces with no value, such as "FC>", add only the tag, so a container gets its
            // length only from the step below.
            result += subData[0];
            if (subData.length > 1) {
                String[] temp = subData[1].split("</");
                // The length is the value's byte count, half its hex digit count.
                result +=getLength(temp[0].length()/2)+temp[0];
            }
            i++;
        }
        // The first two hex digits are taken as the outer tag, so the wrapper must be a one-byte
        // tag as FC is; its length covers everything after it, e.g. "FCDD010A" becomes
        // "FC03DD010A".
        String request = result.substring(0,2)+getLength(result.substring(2).length()/2);
        request += result.substring(2);
        return request.toUpperCase();
    }

    /**
     * A byte count as a BER length: one byte below 128, else 81 or 82 and the count in one or two
     * bytes, e.g. 20 gives "14" and 200 gives "81C8", as decryptHexadecimal reads them.
     */
    private String getLength(int count) {
        return count < 128 ? String.format("%02X", count) : count < 256 ? String.format("81%02X", count) : String.format("82%04X", count);
    }



    // Parses a TLV hex string into a JSON object mapping each tag to its decoded value
    public JSONObject decryptHexadecimal(String tempData) {
        // Spaces are removed and letters uppercased first, so "dd 01 41" parses. Every value is
        // stored as a string, and a later duplicate tag replaces an earlier one. A bad length or
        // an out-of-range substring anywhere makes the whole call return null.
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            String temp = tempData.replaceAll(" ","");
            temp = temp.toUpperCase();
            int i = 0;
            // Tags are "DF" plus one byte, and one more when that byte is 80 or above (DFFF02, not
            // DF5A or DF40), "9F" plus one byte, or else a single byte.
            while (i<temp.length()) {
                String key = temp.substring(i, i + 2);
                int from;
                if (key.equalsIgnoreCase("DF")) {
                    key += temp.substring(i + 2, i + 4);
                    from = i + 4;

                    if(Integer.parseInt(key.substring(2), 16) >= 0x80) {
                        key += temp.substring(i + 4, i + 6);
                        from =i+6;
                    }
                    i = from;
                }else if (key.equalsIgnoreCase("9F")) {
                    key+= temp.substring(i + 2, i + 4);
                    i = i + 4;
                }else{
                    i = i + 2;
                }

                int valueLength;
                // A length byte of 81 or 82 means the count follows in one or two bytes, mirroring
                // getLength, e.g. "8200C8" gives 200 bytes; the count is doubled below because the
                // string holds two hex digits per byte.
                String tempLen = temp.substring(i, i + 2);
                String tempLen1 = tempLen;
                if (tempLen.equals("81")) {
                    tempLen1 = temp.substring(i + 2, i + 4);
                    i = i + 4;
                }else if (tempLen.equals("82")) {
                    tempLen1 = temp.substring(i + 2, i + 6);
                    i = i + 6;
                }else {
                    i = i + 2;
                }

                valueLength = Integer.parseInt(tempLen1, 16);
                String value;
                valueLength = valueLength * 2;
                // Request/response containers are entered rather than stored
                if (key.equals(REQUEST) || key.equals(RESPONSE)) {
                    // The index now points at the first nested tag, so continuing reads the
                    // container's children as if they were top level.
                    continue;
                }
                value = temp.substring(i, i + valueLength);
                if(key.equals(TRANSACTION_DATE)||key.equals(TRANSACTION_TIME)||key.equals(FARE_AMOUNT)||key.equals(TIP_AMOUNT)||key.equals(EXTRA_AMOUNT)){
                    // kept as raw hex
                }else if(key.equals(ADDITIONAL_DATA_CONTAINER)){
                    try{
                        // The container's value is parsed again as TLV and stored as that object's
                        // JSON text; if the nested parse returns null, toString throws and the
                        // catch keeps the raw hex.
                        value = decryptHexadecimal(value).toString();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else {
                    try {
                        // REQUEST_TYPE and TRANSACTION_ID are read as one hex number and stored in
                        // decimal, e.g. "0A" becomes "10"; values too large for an int throw, and
                        // the catch keeps the raw hex.
                        if(!key.equals(REQUEST_TYPE) && !key.equals(TRANSACTION_ID)) {
                            String temp1 = "";
                            for (int a = 0; a < value.length(); a += 2) {
                                // Status tags turn each byte into its decimal number and join
                                // them, so "0100" gives "10"; all other tags treat each byte as a
                                // character, so "4F4B" gives "OK".
                                if (key.equals(SUCCESS_OR_FAILURE_OPERATION) || key.equals(STATUS_CODE) || key.equals(STATUS_CODE1)) {
                                    temp1 += Integer.parseInt(Character.toString(value.charAt(a))
                                            + Character.toString(value.charAt(a + 1)), 16);
                                } else {
                                    temp1 += (char) Integer.parseInt(Character.toString(value.charAt(a))
                                            + Character.toString(value.charAt(a + 1)), 16);
                                }
                            }

                            value = temp1;

                        }else {
                            value = String.valueOf(Integer.parseInt(value, 16));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // The index moves past the value only for stored tags, since containers continued
                // above.
                i = i + valueLength;
                jsonObject.put(key, value);
            }
            Log.d("Parsing Completed", jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    /**
     * Encodes a text value to uppercase hex and stores it, replacing any earlier value for that
     * tag. An empty string is ignored; a null value throws inside the try and is only logged. Date
     * and time are stored as given, so they must already be hex digits.
     */
    public void addTAG(String TAG, String value) {
        try{
            if(!value.isEmpty()){
                if(!TAG.equals(TRANSACTION_DATE) && !TAG.equals(TRANSACTION_TIME)){
                    if(TAG.equals(FARE_AMOUNT)||TAG.equals(TIP_AMOUNT)||TAG.equals(EXTRA_AMOUNT)) {
                        // Amounts are left-padded with zeros to twelve digits, six bytes once
                        // encoded, e.g. "150" becomes "000000000150"; longer values are left
                        // unchanged.
                        int distance = 12 - value.length();
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < distance; i++) {
                            stringBuilder.append("0");
                        }
                        stringBuilder.append(value);
                        value = stringBuilder.toString();
                    }else if(!TAG.equals(ADDITIONAL_FEE)){
                        String temp="";
                        byte[] bytes;
                        bytes = value.getBytes();
                        for (int i = 0;i<bytes.length;i++){
                            String val = Integer.toHexString(bytes[i] & 0xFF);
                            if(val.length()%2 == 1){
                                val = "0"+val;
                            }
                            temp += val;
                        }
                        value = temp;
                    }
                }
                // A leading zero keeps whole bytes, since getHexadecimal and getByte halve the
                // digit count.
                if(value.length()%2 == 1){
                    value = "0"+value;
                }
                value= value.toUpperCase();
                hashMap.put(TAG,value);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores a positive int as minimal hex with an even digit count, e.g. 10 gives "0A" and 300
     * gives "012C"; zero and negative values are not stored.
     */
    public void addTAG(String TAG, int value) {
        if (value > 0) {
            try{
                String hex = Integer.toHexString(value);
                if(hex.length()%2 == 1){
                    hex = "0"+hex;
                }
                hex= hex.toUpperCase();
                hashMap.put(TAG,hex);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public void removeTAG(String TAG) {
        hashMap.remove(TAG);
    }

    /**
     * Leaves the shared map empty for every instance, since the field is static.
     */
    public void clear() {
        hashMap.clear();
        hashMap = null;
        hashMap = new HashMap<String, String>();
    }

    /**
     * Wraps each stored tag as <xTAG>value</xTAG> and the whole set inside the REQUEST tag, the
     * form getHexadecimal expects; entries come out in HashMap iteration order, which need not
     * match insertion order.
     */
    public String getXML() {
        String request = "";
        for (Map.Entry me : hashMap.entrySet()) {
            request += convertToTag(me.getKey().toString(), me.getValue().toString());
        }
        request = convertToTag(REQUEST, request);
        return request;
    }

    private String convertToTag(String key, String value) {
        return "<x" + key + ">" + value + "</x" + key + ">";
    }

    /**
     * Puts cToInsert before the characters at indexes 0, n, 2n and so on, so n=2, "ABCD" and ' '
     * give " AB CD"; n must be positive, as zero makes the modulo throw.
     */
    public String insertCharacterForEveryNDistance(int n, String insertable, char cToInsert) {
        StringBuilder insertableStringBuilder = new StringBuilder();
        char[] charArrayOfInsertable = insertable.toCharArray();
        for (int checkingCounterIndex = 0; checkingCounterIndex < charArrayOfInsertable.length; checkingCounterIndex++) {
            if (checkingCounterIndex % n == 0) {
                insertableStringBuilder.append(cToInsert).append(charArrayOfInsertable[checkingCounterIndex]);
            } else {
                insertableStringBuilder.append(charArrayOfInsertable[checkingCounterIndex]);
            }
        }
        return insertableStringBuilder.toString();
    }

    /**
     * Returns true only for a string equal to one of the tag constants above, compared
     * case-sensitively, so "fc" is false; a null tag makes the switch throw.
     */
    public boolean isValidTAG(String tag) {
        boolean valid;

        switch (tag) {
            case REQUEST:
            case RESPONSE:
            case REQUEST_REFERENCE:
            case REQUEST_TYPE:
            case STATUS_CODE:
            case STATUS_CODE1:
            case REFERENCE_TO_TRANSACTION:
            case AUTHORIZED_OPTIONAL_AMOUNT:
            case CVM_RESULT_FOR_TRANSACTION:
            case CARD_TYPE:
            case EMV_APPLICATION_DEDICATED_FILE_NAME:
            case TRANSACTION_DATE:
            case TRANSACTION_TIME:
            case TRANSACTION_EMV_CRYPTOGRAM:
            case CARD_TECHNOLOGY:
            case PAN_MASKED:
            case FARE_AMOUNT:
            case TIP_AMOUNT:
            case EXTRA_AMOUNT:
            case TRANSACTION_ID:
            case AUTHORIZATION_TYPE:
            case SUCCESS_OR_FAILURE_OPERATION:
            case REQUEST_STATUS_TEXT_MESSAGE:
            case POS_ENTRY_MODE:
            case EXTERNAL_DEVICE_ID:
            case ADDITIONAL_FEE:
            case DEFERRED_FEES:
            case RECEIPT_NUMBER:
            case CARDHOLDER_NAME:
            case COMMERCE_RECEIPT:
            case CLIENTS_RECEIPT:
            case UNIQUE_TRANSACTION_ID:
            case FEE_AMOUNT:
            case CASHIER_OR_EMPLOYEE_NUMBER:
            case RESPONSE_MESSAGE:
            case CASHIER_NUMBER:
            case ADDITIONAL_DATA_CONTAINER:
            case LOT_NUMBER:
            case UNKNOWN:
                valid = true;
                break;
            default:
                valid = false;
        }
        return valid;
    }

}
