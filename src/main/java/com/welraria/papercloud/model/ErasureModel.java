package com.welraria.papercloud.model;

import java.io.Serializable;

/**
 * 擦除记录
 */
public class ErasureModel implements Serializable {
}
