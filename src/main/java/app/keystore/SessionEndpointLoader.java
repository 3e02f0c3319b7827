/*
 * Reads endpoint information from a secure element through a session. loadEndpointInfo opens a
 * session with the admin parameters, falling back to other parameters if that open fails. It then
 * reads the info and closes the session in a finally block. readEndpointInfo requests the
 * endpoint-parameters object and an info object and passes each response to ResponseChecker. It
 * then builds EndpointInfo from both objects, the selection result and the device info.
 * resolveEnvironment reconciles the level read from the element with the environment given to the
 * constructor.
 */
package app.keystore;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class SessionEndpointLoader {
  private final SeosSeConnection sessionOpener;
  private final DeviceInfo seosConfig;
  private final Environment environment;

  public SessionEndpointLoader(SeosSeConnection sessionOpener, DeviceInfo seosConfig,
      Environment environment) {
    this.sessionOpener = sessionOpener;
    this.seosConfig = seosConfig;
    this.environment = environment;
  }

  private EndpointInfo readEndpointInfo(Session session) {
    CommandResult endpointResponse =
        session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
    ResponseChecker.check(endpointResponse, StringDecoder.decode("",
        (char) (CharMaskSource.mask() ^ 0xc160dcec),
        (char) (CharMaskTable.mask() ^ 0xb61971a3),
        (char) (CharMaskStore.mask() ^ 0xe2ad92d7)));

    CommandResult seosInfoResponse =
        session.execute(Commands.getSeosObject(SeosObjects.dataObject(SeosInfo.TAG)));
    ResponseChecker.check(seosInfoResponse, StringDecoder.decode("",
        (char) (CharMaskStore.mask() ^ 0xe2ad9287),
        (char) (CharMaskSource.mask() ^ 0xc160dc72),
        (char) (CharMaskStore.mask() ^ 0xe2ad92d0)));

    SeosInfo seosInfo;
    Environment environment;

    // Missing info data is tolerated: the info becomes SeosInfo.INVALID and the environment null.
    // Only missing endpoint parameters lead to the exception below.
    if (seosInfoResponse.hasResponseData()) {
      seosInfo = SeosInfo.parse(((DataObject) seosInfoResponse.responseData()).seosData());
      environment = resolveEnvironment(seosInfo);
    } else {
      seosInfo = SeosInfo.INVALID;
      environment = null;
    }

    if (endpointResponse.hasResponseData()) {
      return new EndpointInfo(seosInfo, environment,
          (EndpointParameters) endpointResponse.responseData(), session.selectionResult(),
          seosConfig.deviceInfo(), seosConfig);
    } else {
      throw new SecureElementException(StringDecoder.decode("",
          (char) (CharMaskTable.mask() ^ 0xb619712c),
          (char) (CharMaskSource.mask() ^ 0xc160dca4),
          (char) (CharMaskStore.mask() ^ 0xe2ad92d6)));
    }
  }

  private com.assaabloy.mobilekeys.api.tsm.Environment resolveEnvironment(SeosInfo seosInfo) {
    int level = seosInfo.getLevel();
    // A configured environment must match the level read from the element. For example, a
    // configured code of 2 with a level of 3 raises ENDPOINT_ERROR.
    if (environment != null && environment.code() != level) {
      throw new ApiException(InternalErrorCode.ENDPOINT_ERROR,
          StringDecoder.decode("",
              (char) (CharMaskStore.mask() ^ 0xe2ad92f4),
              (char) (CharMaskStore.mask() ^ 0xe2ad9277),
              (char) (CharMaskStore.mask() ^ 0xe2ad92d0)));
    }

    // Level 4 is resolved only from the configured environment, so a missing environment is an
    // error here.
    if (environment == null && level == 4) {
      throw new ApiException(InternalErrorCode.ENDPOINT_ERROR,
          StringDecoder.decode("",
              (char) (CharMaskTable.mask() ^ 0xb61971ac),
              (char) (CharMaskHolder.mask() ^ 0x478fadb4),
              (char) (CharMaskHolder.mask() ^ 0x478fad1a)));
    }

    // Level 4 takes the configured environment; any other level maps from its code.
    if (level != 4) {
      // If an environment is configured, reaching this line means its code equals the level, as
      // checked above.
      return Constants.fromCode(seosInfo.getLevel());
    } else {
      return environment;
    }
  }

  public EndpointInfo loadEndpointInfo() throws SessionException {
    Session session = null;
    try {
      try {
        // A SessionException from the admin parameters triggers one more attempt. A failure in
        // that second attempt propagates to the caller.
        session = sessionOpener.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
      } catch (SessionException e) {
        // Fall back to an empty Seos selection with the Genesis privacy keyset.
        session = sessionOpener.openSession(
            new SessionParameters.Builder().setSelection(Select.selectEmptySeos())
                .setPrivacyKeyset(new GenesisPrivacyKeyset()).build());
      }
      return readEndpointInfo(session);
    } finally {
      // session stays null when both opens fail, so close is skipped in that case.
      if (session != null) {
        session.close();
      }
    }
  }
}
