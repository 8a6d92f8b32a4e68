package com.sg2.upload.cli.user;

import com.sg2.ddm.client.to.svc.SVCUser;

import java.util.List;

/**
 * The signed-in user as DDM knows them.
 */
public interface UserInfoService {
    UserInfo getUserInfo();

    List<PipelineCharacteristics> getUserPipelines();

    SVCUser requestUserInfo();
}
