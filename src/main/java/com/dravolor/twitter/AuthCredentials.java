/*
 * Holds the OAuth consumer key and secret plus the access token and secret, and turns them into a
 * signpost consumer that signs with HMAC-SHA1.
 */
package com.dravolor.twitter;

import java.io.Serializable;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.signature.SignatureMethod;

public class AuthCredentials implements Serializable {
	
	public String consumerKey;
	public String consumerSecret;
	
	public String token;
	public String tokenSecret;
	
	public AuthCredentials(String consumerKey, String consumerSecret, String token, String tokenSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.token = token;
		this.tokenSecret = tokenSecret;
	}
	
	/**
	 * Each call builds a fresh consumer, so later changes to these public fields affect only
	 * consumers created afterwards.
	 */
	public OAuthConsumer createOAuthConsumer() {
		OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret, SignatureMethod.HMAC_SHA1);
		consumer.setTokenWithSecret(token, tokenSecret);		
		return consumer;
	}
}
