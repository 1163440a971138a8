package com.pelverix.model;

/**
 * 没有数据用来占位的实体类
 */
public class EmptyModel {
}
