/*
 * Keeps two shared references in memory: the group list and the media-loading service. Both fields
 * start null and change only through their setters, and each getter returns the very object last
 * set, without copying or locking.
 */
package com.zalvirex.app.utils;

import com.zalvirex.app.models.MainGroupListBean;
import com.zalvirex.app.services.LoadingMediaModelsService;

import java.util.List;

/**
 * Global data storage
 */
public class DataStorage {

    /* Hold reference to LoadingMediaModelsService */
    private LoadingMediaModelsService loadingMediaModelsService = null;

    /* Group list */
    private List<MainGroupListBean> listGroups = null;

    /**
     * Returns null until setListGroups is called, and changes made through the returned list are
     * seen by every holder of it.
     */
    public List<MainGroupListBean> getListGroups() {
        return listGroups;
    }

    public void setListGroups(List<MainGroupListBean> listGroups) {
        this.listGroups = listGroups;
    }

    public LoadingMediaModelsService getLoadingMediaModelsService() {
        return loadingMediaModelsService;
    }

    public void setLoadingMediaModelsService(LoadingMediaModelsService loadingMediaModelsService) {
        this.loadingMediaModelsService = loadingMediaModelsService;
    }

}
