/*
 * Prints the authenticated user's information as JSON to the client console and returns 0, or
 * passes any failure to handleException and returns 1.
 */
package com.sg2.upload.cli.commands;

import com.sg2.upload.cli.ade.JsonUtil;
import com.sg2.upload.cli.security.IsAuthenticated;
import com.sg2.upload.cli.tools.ClientLogger;
import com.sg2.upload.cli.user.UserInfo;
import com.sg2.upload.cli.user.UserInfoService;

import javax.inject.Inject;

@picocli.CommandLine.Command(name = "userInfo", aliases = {"info", "i"}, description = "Get user info")
public class SubCommand_User extends BaseCommand {

    public static final String USER_INFO = "userInfo";
    private final UserInfoService userInfoService;
    private final ClientLogger clientLogger;

    @Inject
    public SubCommand_User(UserInfoService userInfoService, ClientLogger clientLogger) {
        super(clientLogger);
        this.userInfoService = userInfoService;
        this.clientLogger = clientLogger;
    }

    @Override
    @IsAuthenticated
    public Integer call() {
        try {
            // Any exception from fetching or serializing is caught below, so call() reports
            // failure through its return code rather than by throwing.
            UserInfo userInfo = userInfoService.getUserInfo();
            clientLogger.info(JsonUtil.toJson(userInfo));
            return 0;
        } catch (Exception e) {
            handleException(e);
            return 1;
        }
    }
}
