/*
 * The origin of a frame's image: local, network, memory cache or disk.
 */
package com.velsano.cloud.system.server.parser.obj;

public enum ImageDataSource {

        LOCAL,
        REMOTE,//从网络获取的
        MEMORY_CACHE,//从内存获取的
        MEMORY_CACHE_FIRST,//第一次从内存获取
        DATA_DISK_CACHE,//从本地sdcard获取
}
