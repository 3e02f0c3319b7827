package app.keystore;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a setup command JSON string into its DTO in two passes. First the type field is read from
 * the parsed JSON object and looked up in a static map from command type to class. Then Gson
 * deserializes the whole string into that class, which means the JSON is parsed twice per call.
 */
public class SetupCommandParser {

    private static final String DECODED_VALUE = StringDecoder2.decode("", (char) (XorKeyC.xorKeyC() ^ 0xc160dcb6), (char) (XorKeyC.xorKeyC() ^ 0xc160dcb4), (char) (CharKeyOne.charKeyC() ^ 0xb6197162));

    /**
     * Filled once by the static block: PERSONALIZE, CDM, POLL and AKE each map to one class, and
     * any other type has no entry.
     */
    private static final Map<SetupCommandType, Class<? extends SetupCommand>> commandClasses = new HashMap<>();

    private SetupCommandParser() {
    }

    static {
        commandClasses.put(SetupCommandType.PERSONALIZE, Personalize.class);
        commandClasses.put(SetupCommandType.CDM, RunCdmSession.class);
        commandClasses.put(SetupCommandType.POLL, PollForMoreData.class);
        commandClasses.put(SetupCommandType.AKE, AkeCommand.class);
    }

    public static SetupCommand parseCommand(String commandJson) {
        SetupCommandType type = parseCommandType(commandJson);
        Class<? extends SetupCommand> aClass = commandClasses.get(type);
        // Reached when valueOf accepts the type name but the map has no class for it; the type is
        // appended to the exception message.
        if (aClass == null) {
            throw new IllegalArgumentException(StringDecoder2.decodeText("", (char) (XorKeyC.xorKeyC() ^ 0xc160dc96), (char) (CharKeyProvider.charKeyB() ^ 0xe2ad92d2)) + type);
        }
        // A new Gson is made on each call, and the full JSON, type field included, is mapped onto
        // the chosen class.
        return new Gson().fromJson(commandJson, aClass);
    }

    private static SetupCommandType parseCommandType(String commandJson) {
        // Throws from Gson when the input is not a JSON object. Throws from valueOf when the field
        // is missing or names no enum constant.
        JsonObject jsonObject = new JsonParser().parse(commandJson).getAsJsonObject();
        return SetupCommandType.valueOf(jsonObject.get("commandType" + StringDecoder2.decodeText("", (char) (XorKeyD.xorKeyD() ^ 0x478fadcd), (char) (CharKeyOne.charKeyC() ^ 0xb6197162))).getAsString());
    }
}
