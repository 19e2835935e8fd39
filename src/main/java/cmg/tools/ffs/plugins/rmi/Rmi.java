package cmg.tools.ffs.plugins.rmi;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.DateUtil;

import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import ericsson.services.mms.common.pips.exceptions.PipsException;
import ericsson.services.mms.common.pips.interfaces.PipsResult;
import ericsson.services.mms.common.rate.RateException;
import ericsson.services.mms.common.rate.interfaces.RateResult;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A plugin that drives an RmiChargingClient. init connects once using the "name" and "url"
 * arguments. Each exec sends one request, chosen by the "action" value.
 */
public class Rmi extends AbstractFramework {

    private RmiChargingClient theServer;

    private final List<String> mandatoryArguments = new ArrayList<String>();
    private final List<String> mandatoryData = new ArrayList<String>();
    private boolean shallLogData;

    private static final String ELEMENT_REQUEST_NAME = "RequestData";

    private static final String ELEMENT_RESPONSE_NAME = "ResponseData";

    public Rmi() {
        super("cmg.tools.ffs.plugins.rmi.Rmi");
        mandatoryArguments.add("name");
        mandatoryArguments.add("url");
        mandatoryData.add("action");
        mandatoryData.add("msisdn");
        mandatoryData.add("transactionID");
    }

    /**
     * Verifies if all mandatory variables exists
     * 
     * @param mandatoryVector
     *            - the names of the mandatory variables
     * @param map
     *            - a map with all mandatory
     */
    private void checkMandatoryVariables(List<String> mandatoryVector, Map<String, Object> map) throws Exception {
        // Throws on the first name whose value getValueFromKey returns as null. Later names are
        // not checked.
        for (String variable : mandatoryVector) {
            String value = getValueFromKey(variable, map);
            if (null == value) {
                throw new Exception(variable + " is missing");
            }
        }
    }

    /**
     * Creates a XML string from a Map
     * 
     * @param data -
     *            data to create the map from
     * @return the Map as a XML string
     */
    private String createXMLString(Map<String, Object> data, String rootElementName) {
        Document document = new DocumentImpl();
        Element root = document.createElement(rootElementName);
        // Every request, response and error document carries a datestamp attribute on its root.
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());
        document.appendChild(root);

        /*
         * Creating a child element foreach value in the map, with a attribute named "value" holding the value of the
         * element
         */
        if (null != data) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Each map key becomes an element name, so a key that is not a valid XML name
                // makes createElement throw. That happens outside the try below, so the exception
                // reaches the caller.
                Element element = document.createElement(entry.getKey());
                Object theValue = entry.getValue();
                if (null != theValue) {
                    element.setAttributeNS(null, "value", theValue.toString());                   
                } else {
                    // A null value is written as the text "NULL", so it cannot be told apart from
                    // a real "NULL" string. For example, {msisdn=123, units=null} gives <msisdn
                    // value="123"/> and <units value="NULL"/>.
                    element.setAttributeNS(null, "value", "NULL");
                }
                root.appendChild(element);
            }
        } else {
            // A null map still yields one child element, so the root is never empty.
            Element element = document.createElement("NULL");
            element.setAttributeNS(null, "value", "NULL");
            root.appendChild(element);
        }

        // Writing XML to a sting
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(document);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
            return result.getWriter().toString();
        } catch (Exception e) {
            logWarning(e.getMessage());
            // Callers store this null as the traffic data without checking it.
            return null;
        }
    }

    /**
     * Builds a response document with a single element named errorName whose message attribute
     * holds the text. It is used for exceptions and for a missing response.
     */
    private String createXMLString(String rootElementName, String errorName, String message) {
        Document doc = new DocumentImpl();
        Element root = doc.createElement(rootElementName);
        root.setAttributeNS(null, "datestamp", DateUtil.getDate());
        Element ele = doc.createElement(errorName);
        ele.setAttributeNS(null, "message", message);
        root.appendChild(ele);
        doc.appendChild(root);

        // Writing XML to a sting
        StreamResult result = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc);
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
            return result.getWriter().toString();
        } catch (Exception e) {
            logWarning(e.getMessage());
            return null;
        }
    }

    /**
     * Creates a map from a PipsResult
     * 
     * @param response
     *            - a PipsResult
     * @return a map with the data from the PipsResult
     */
    private Map<String, Object> getPipsResultData(PipsResult response) {
        // Creating a map with the response data
        Map<String, Object> responseMap = new HashMap<String, Object>();
        if (null != response) {
            try {
                responseMap.put("status", response.getStatus());
                responseMap.put("description", response.getDescription());
                responseMap.put("price", response.getPrice());
                responseMap.put("balance", response.getBalance());
                responseMap.put("cdrtext", response.getCDRText());
                responseMap.put("SubSequenceparameters", response.getSubsequentRequestParameters().toString());
            } catch (Exception e) {
                // Entries put before the failing getter stay in the map. The stack trace is added
                // beside them under "Error".
                responseMap.put("Error", "Error getting all the data: " + Arrays.toString(e.getStackTrace()));
            }
        } else {
            responseMap.put("Error", "The response is NULL.");
        }

        return responseMap;
    }

    /**
     * Unlike getPipsResultData, this has no null check. It is only reached from analyzeResponse
     * once the response is known to be non-null.
     */
    private Map<String, Object> getRateResultData(RateResult response) {
        Map<String, Object> responseMap = new HashMap<String, Object>();
        responseMap.put("status", response.getStatus());
        responseMap.put("description", response.getDescription());

        return responseMap;
    }

    /**
     * Analyzes the response from the server, and registers the result. If the shallLogData flag is set the response is
     * logged as a String.
     * 
     * @param response
     *            - the response from the server
     * @param result
     *            - the last performed result (contains the request sent to the server)
     */
    private void analyzeResponse(PipsResult response, Result result) {
        if (null != response) {
            // Status 0 counts as OK. Any other status is a failure carrying the server's
            // description.
            if (response.getStatus() == 0) {
                result.markAsOK(response.getStatus());
            } else {
                result.markAsFailed(response.getStatus(), response.getDescription());
            }
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(getPipsResultData(response), ELEMENT_RESPONSE_NAME));
            }
        } else {
            // A null response is marked as an exception, not as a failure.
            result.markAsException("No response");
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", "No response."));
            }
        }
    }

    private void analyzeResponse(RateResult response, Result result) {
        if (null != response) {
            if (response.getStatus() == 0) {
                result.markAsOK(response.getStatus());
            } else {
                result.markAsFailed(response.getStatus(), response.getDescription());
            }
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(getRateResultData(response), ELEMENT_RESPONSE_NAME));
            }
        } else {
            result.markAsException("No response");
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", "No response."));
            }
        }
    }

    /**
     * Performs a check towards the IN-server
     * 
     * @param msisdn
     *            - the msisdn in question
     * @param machineID
     *            - the machine to perform the charge
     * @param transactionPrefix
     *            - the prefix for the TransactionID
     * @param units
     *            - Can be a numerical value, or a string compatible with the server
     * @param parameterMap
     *            - additional information
     * @param result
     *            - the performed results
     * @see cmg.tools.ffs.engine.result.Result
     */
    private void performCheck(String msisdn, String machineID, String transactionPrefix, String units,
            Map<String, Object> parameterMap, Result result) {
        try {
            PipsResult response;
            // Picks the overload without parameters when nothing is left in the map. The map here
            // is the exec input minus action, msisdn and transactionID, so keys such as machineID
            // or units make it non-empty and are sent again inside it.
            if (parameterMap.size() > 0) {
                response = theServer.check(msisdn, machineID, transactionPrefix, units, parameterMap);
            } else {
                response = theServer.check(msisdn, machineID, transactionPrefix, units);
            }
            analyzeResponse(response, result);
        } catch (PipsException e) {
            logWarning(e.getMessage());
            result.markAsException(e.getMessage());
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", e.getMessage()));
            }
        }
    }

    /**
     * Performs a charge towards the IN-server
     * 
     * @param msisdn
     *            - the msisdn in question
     * @param machineID
     *            - the machine to perform the charge
     * @param transactionPrefix
     *            - the prefix for the TransactionID
     * @param units
     *            - Can be a numerical value, or a string compatible with the server
     * @param parameterMap
     *            - additional information
     * @param result
     *            - the performed results
     */
    private void performCharge(String msisdn, String machineID, String transactionPrefix, String units,
            Map<String, Object> parameterMap, Result result) {
        try {
            PipsResult response;
            if (parameterMap.size() > 0) {
                response = theServer.charge(msisdn, machineID, transactionPrefix, units, parameterMap);
            } else {
                response = theServer.charge(msisdn, machineID, transactionPrefix, units);
            }
            analyzeResponse(response, result);
        } catch (PipsException e) {
            logWarning(e.getMessage());
            result.markAsException(e.getMessage());
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", e.getMessage()));
            }
        }
    }

    /**
     * Performs a refund towards the IN-server
     * 
     * @param msisdn
     *            - the msisdn in question
     * @param machineID
     *            - the machine to perform the charge
     * @param transactionPrefix
     *            - the prefix for the TransactionID
     * @param units
     *            - Can be a numerical value, or a string compatible with the server
     * @param parameterMap
     *            - additional information
     * @param result
     *            - the performed results
     */
    private void performRefund(String msisdn, String machineID, String transactionPrefix, String units,
            Map<String, Object> parameterMap, Result result) {

        try {
            PipsResult response;
            if (parameterMap.size() > 0) {
                response = theServer.refund(msisdn, machineID, transactionPrefix, units, parameterMap);
            } else {
                response = theServer.refund(msisdn, machineID, transactionPrefix, units);
            }
            analyzeResponse(response, result);
        } catch (PipsException e) {
            logWarning(e.getMessage());
            result.markAsException(e.getMessage());
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", e.getMessage()));
            }
        }
    }

    /**
     * Performs a rate towards the IN-server
     * 
     * @param msisdn
     *            - the msisdn in question
     * @param transactionPrefix
     *            - the prefix for the TransactionID
     * @param units
     *            - Can be a numerical value, or a string compatible with the server
     * @param parameterMap
     *            - additional information
     * @param result
     *            - the performed results
     */
    private void performRate(String msisdn, String transactionPrefix, String units, Map<String, Object> parameterMap,
            Result result) {
        // Writes into the caller's map, so exec's data map is changed as well. Note the lowercase
        // key "transactionid", unlike the "transactionID" input key.
        parameterMap.put("msisdn", msisdn);
        parameterMap.put("transactionid", transactionPrefix);
        parameterMap.put("units", units);
        try {
            // Only RateException is handled here. Any other exception propagates out of exec.
            RateResult response = theServer.rate(parameterMap);
            analyzeResponse(response, result);
        } catch (RateException e) {
            logWarning(e.getMessage());
            result.markAsException(e.getMessage());
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", e.getMessage()));
            }
        }
    }

    private void performEvent(Map<String, Object> parameterMap, Result result) {
        try {
            Map<String, Object> response = theServer.event(parameterMap);
            // The result is marked "other" whatever the response holds. Unlike the other actions,
            // any Exception is caught here.
            result.markAsOther("Event sent.");
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(response, ELEMENT_RESPONSE_NAME));
            }
        } catch (Exception e) {
            logWarning(e.getMessage());
            result.markAsException(e.getMessage());
            if (shallLogData) {
                result.setIncommingTrafficData(createXMLString(ELEMENT_RESPONSE_NAME, "EXCEPTION", e.getMessage()));
            }
        }
    }

    /**
     * Initializes the plugin
     * 
     * @param logData -
     *            if the traffic data is to be logged or not
     * @param arguments -
     *            the data to send to the framework
     * @throws Exception -
     *             if there is problems initializing the framework
     */
    public void init(boolean logData, Map<String, Object> arguments) throws Exception {
        // Set before validation, so logging takes effect even if init then throws.
        shallLogData = logData;
        try {
            checkMandatoryVariables(mandatoryArguments, arguments);
        } catch (Exception e) {
            logWarning(e.getMessage());
            // The missing argument is logged and rethrown, and no client is created.
            throw e;
        }
        theServer = new RmiChargingClient(this);
        // The client ID must be set before connect.
        theServer.setMyClientID(getValueFromKey("name", arguments));
        try {
           logDebug("Connecting to the server...");
           theServer.connect(getValueFromKey("url", arguments));
           logDebug("Connected!");
        } catch (PipsException e) {
            // A connection failure is rethrown without being logged.
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see cmg.tools.ffs.AbstractFramework#exec(java.util.Map, cmg.tools.ffs.engine.result.Result)
     */
    public Result exec(Map<String, Object> data, Result result) {
        // Checks the input data
        boolean complete = true;
        try {
            // A missing value marks the result. The request is still logged, but not dispatched.
            checkMandatoryVariables(mandatoryData, data);
        } catch (Exception e) {
            complete = false;
            result.markAsException(e.getMessage());
            logWarning(e.getMessage());
        }
        // Saving the sendObject expressed as a xml string
        if (shallLogData) {
            // This is recorded before the mandatory keys are removed below, so the outgoing data
            // shows the full input.
            result.setOutgoingTrafficData(createXMLString(data, ELEMENT_REQUEST_NAME));
        }
        if (!complete) {
            return result;
        }

        // These values must be read before the removal loop below strips action, msisdn and
        // transactionID.
        String action = getValueFromKey("action", data);
        String msisdn = getValueFromKey("msisdn", data);
        String machineID = getValueFromKey("machineID", data);
        String transactionID = getValueFromKey("transactionID", data);
        String units = getValueFromKey("units", data);
        /*
         * Removes the mandatory strings from the data set, before fowarding the set as a map
         */
        for (String variable : mandatoryData) {
            // This changes the caller's map in place. The keys machineID and units are not
            // removed.
            data.remove(variable);
        }
        // Executing the command
        if ("check".equalsIgnoreCase(action)) {
            performCheck(msisdn, machineID, transactionID, units, data, result);
        } else if ("charge".equalsIgnoreCase(action)) {
            performCharge(msisdn, machineID, transactionID, units, data, result);
        } else if ("refund".equalsIgnoreCase(action)) {
            performRefund(msisdn, machineID, transactionID, units, data, result);
        } else if ("rate".equalsIgnoreCase(action)) {
            performRate(msisdn, transactionID, units, data, result);
        } else if ("event".equalsIgnoreCase(action)) {
            performEvent(data, result);
        } else {
            String message = "The action " + action + " is not supported.";
            logWarning(message);
            result.markAsException(message);
        }

        return result;
    }

    public void terminate() {
       logDebug("Disconnecting from the server...");
        try {
            // If init failed before the client was created, the resulting exception is caught here
            // too. Either way "Disconnected!" is still logged.
            theServer.shutDown();
        } catch (Exception e) {
            logWarning(exceptionMessage(e));
        }
        logDebug("Disconnected!");
    }

    /**
     * Gets the mandatory arguments for the Abstract Framework
     * 
     * @return the mandatoryArguments
     */
    public List<String> getMandatoryArguments() {
        // Returns the internal list itself, not a copy.
        return mandatoryArguments;
    }
}
