/*
 * Stores and looks up API identity tokens through the inherited gdao. create saves a new valid
 * token and returns its generated id, and load finds a token by that id. getTokenByKey finds one
 * by its key, and invalidateToken and updateCookies use it before changing and updating the
 * record. Lookups that find nothing log a warning and return null.
 */
package com.taldelor.smartforms.service;

import com.taldelor.smartforms.entity.ApiIdentityToken;
import com.taldelor.smartforms.utils.AESUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApiIdentityTokenService extends BaseDataService
{
    private static final Logger LOG = LoggerFactory.getLogger(ApiIdentityTokenService.class);

    public ApiIdentityToken load(String tokenId)
    {
        ApiIdentityToken token = (ApiIdentityToken)this.gdao.findById(ApiIdentityToken.class, tokenId);
        if (token == null) {
            LOG.warn("找不到用户的身份令牌信息，令牌可能已失效！tokenId=" + tokenId);
        }
        return token;
    }

    /**
     * When several tokens share a key, the first row returned by the query is used; isValid is not
     * checked here, so invalidated tokens are still returned.
     */
    public ApiIdentityToken getTokenByKey(String tokenKey)
    {
        ApiIdentityToken resultToken = null;
        String hql = "from ApiIdentityToken where tokenKey=?";
        List<ApiIdentityToken> tokens = this.gdao.queryHQL(hql, new Object[] { tokenKey });
        if (tokens.isEmpty()) {
            LOG.warn("找不到用户的身份令牌信息，令牌可能已失效！tokenKey=" + tokenKey);
        } else {
            resultToken = (ApiIdentityToken)tokens.get(0);
        }
        return resultToken;
    }

    /**
     * Returns the generated id, not the key. Creator and updater are set from AESUtil.decrypt
     * applied to accountName, while accountName and password are stored as passed in.
     */
    public String create(String tokenKey, String accountName, String password)
    {
        ApiIdentityToken token = new ApiIdentityToken();
        String id = "idtoken:" + UUID.randomUUID().toString();
        token.setIdTokenId(id);
        token.setTokenKey(tokenKey);
        token.setAccountName(accountName);
        token.setAccounPsw(password);
        // One timestamp is reused, so creation and update times start out equal.
        Timestamp tsnow = new Timestamp(new Date().getTime());
        token.setCreateTime(tsnow);

        String userName = AESUtil.decrypt(accountName);
        token.setCreator(userName);
        token.setUpdateTime(tsnow);
        token.setUpdateBy(userName);
        token.setIsValid("yes");
        this.gdao.save(token);

        return id;
    }

    public void invalidateToken(String tokenKey)
    {
        ApiIdentityToken token = getTokenByKey(tokenKey);
        // An unknown key changes nothing; the only trace is the warning logged by getTokenByKey.
        if (token != null) {
            token.setIsValid("no");
            token.setUpdateTime(new Timestamp(new Date().getTime()));
            this.gdao.update(token);
        }
    }

    public void updateCookies(String tokenKey, String cookies)
    {
        ApiIdentityToken token = getTokenByKey(tokenKey);
        if (token != null) {
            token.setCookies(cookies);
            token.setUpdateTime(new Timestamp(new Date().getTime()));
            this.gdao.update(token);
        }
    }
}
