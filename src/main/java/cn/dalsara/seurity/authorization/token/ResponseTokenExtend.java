package cn.dalsara.seurity.authorization.token;

import java.util.Map;

/**
 * Converts a token's extra parameters into a typed DalsaraToken for business use.
 */
public interface ResponseTokenExtend<T extends DalsaraToken> {

	/**
	 * 获取用户信息中用于业务处理的主要信息
	 *
	 * @param additionalParameters access_token附带额外信息
	 * @return 业务处理的主要信息
	 */
	T additionalParametersToTokenDto(Map<String, Object> additionalParameters);
}
