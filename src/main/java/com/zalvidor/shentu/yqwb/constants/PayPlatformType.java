/*
 * Names payment platforms with fixed int codes 0 to 2; equals(int) compares a raw code with that
 * value.
 */
package com.zalvidor.shentu.yqwb.constants;

/**
 * 支付平台类别
 */
public enum PayPlatformType 
{
	APPSTORE(0),
	WECHAT(1),
	ALIPAY(2);
	
	private int value = 0;
	
	PayPlatformType(int value)
	{
		this.value = value;
	}
	
	public int value()
	{
		return value;
	}
	
	public boolean equals(int other)
	{
		return this.value == other;
	}
}
