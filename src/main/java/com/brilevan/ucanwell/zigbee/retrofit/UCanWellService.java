/*
 * Declares the form-POST endpoints of the main API; each takes a field map and returns an RxJava
 * Observable of the parsed response. @FormUrlEncoded with @FieldMap sends each map entry as a
 * URL-encoded form field, so a map built and signed by ParamsHelper is posted as it is. Retrofit
 * rejects a null key or value in that map. Paths are relative and resolve against the Retrofit
 * base URL, which is Constants.URL_BASE when the proxy comes from ServiceGenerator.createService.
 */
package com.brilevan.ucanwell.zigbee.retrofit;

import com.brilevan.ucanwell.zigbee.result.BaseResult;
import com.brilevan.ucanwell.zigbee.result.GatewayResult;
import com.brilevan.ucanwell.zigbee.result.GetSensorMsg;
import com.brilevan.ucanwell.zigbee.result.MessageResult;
import com.brilevan.ucanwell.zigbee.result.NoGroupResult;
import com.brilevan.ucanwell.zigbee.result.SingleGroupResult;
import com.brilevan.ucanwell.zigbee.result.SingleProductDetailResult;
import com.brilevan.ucanwell.zigbee.result.UserGatewayResult;
import com.brilevan.ucanwell.zigbee.result.UserResult;
import com.brilevan.ucanwell.zigbee.result.XiaoBaiListResult;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

/**
 * The return type decides what Moshi parses the body into. BaseResult is used for actions such as
 * bind, unbind, rename and the deletes. GatewayResult carries one GatewayData, while
 * UserGatewayResult, UserResult and MessageResult carry arrays. Nothing is sent until the
 * Observable is subscribed, and each subscription performs a new request.
 */
public interface UCanWellService {
    /**
     * 上传设备token
     *
     * @param params 上传设备token的参数
     * @return {@link BaseResult}
     */
    @POST("jpush/upload_device_token")
    @FormUrlEncoded
    Observable<BaseResult> uploadDeviceToken(@FieldMap Map<String, String> params);

    /**
     * 绑定网关
     *
     * @param params 绑定网关的参数
     * @return {@link BaseResult}
     */
    @POST("gateway/bind")
    @FormUrlEncoded
    Observable<BaseResult> bindGateway(@FieldMap Map<String, String> params);

    /**
     * 解绑网关
     *
     * @param params 解绑网关的参数
     * @return {@link BaseResult}
     */
    @POST("gateway/unbind")
    @FormUrlEncoded
    Observable<BaseResult> unbindGateway(@FieldMap Map<String, String> params);

    /**
     * 获取用户网关
     *
     * @param params 获取用户网关的参数
     * @return {@link GatewayResult}
     */
    @POST("gateway/get_user_gateway")
    @FormUrlEncoded
    Observable<GatewayResult> getUserGateway(@FieldMap Map<String, String> params);

    /**
     * 获取用户网关列表
     *
     * @param params 获取用户网关列表的参数
     * @return {@link UserGatewayResult}
     */
    @POST("gateway/get_user_gateway_list")
    @FormUrlEncoded
    Observable<UserGatewayResult> getUserGatewayList(@FieldMap Map<String, String> params);

    /**
     * 获取消息
     *
     * @param params 获取消息的参数
     * @return {@link MessageResult}
     */
    @POST("new/message/get_list")
    @FormUrlEncoded
    Observable<MessageResult> getMessages(@FieldMap Map<String, String> params);

    /**
     * 网关重命名
     *
     * @param params 网关重命名的参数
     */
    @POST("gateway/rename")
    @FormUrlEncoded
    Observable<BaseResult> renameGateway(@FieldMap Map<String, String> params);

    /**
     * 获取局域网用户或则互联网用户列表
     *
     * @param params 局域网用户或则互联网用户列表所需要的参数
     * @return {@link UserResult}
     */
    @POST("gateway/get_gateway_bind_user")
    @FormUrlEncoded
    Observable<UserResult> getGateWayUser(@FieldMap Map<String, String> params);

    /**
     * 删除局域网用户或者互联网用户
     *
     * @param params 删除用户所需要的参数
     * @return {@link BaseResult}
     */
    @POST("gateway/del_gateway_bind_user")
    @FormUrlEncoded
    Observable<BaseResult> deleteGatewayUser(@FieldMap Map<String, String> params);

    /**
     * 获取用户的小白列表
     *
     * @param params 用户id以及token
     * @return xiaoBaiListResult
     */
    @POST("device/get_user_white_list")
    @FormUrlEncoded
    Observable<XiaoBaiListResult> xiaoBaiList(@FieldMap Map<String, String> params);

    /**
     * 编辑用户小白名称
     *
     * @return 基本实体
     */
    @POST("device/edit_single_white")
    @FormUrlEncoded
    Observable<BaseResult> eidtXiaoBai(@FieldMap Map<String, String> params);

    /**
     * 解绑小白
     *
     * @return baseResult
     */
    @POST("device/set_user_white_unbind")
    @FormUrlEncoded
    Observable<BaseResult> unbindXiaoBai(@FieldMap Map<String, String> params);

    /**
     * 获取分组列表
     */
    @POST("device/get_user_single_group")
    @FormUrlEncoded
    Observable<SingleGroupResult> getSingleGroup(@FieldMap Map<String,String> params);

    /**
     * 获取没有在分组里面的设备
     */
    @POST("device/get_user_single_device_nogroup")
    @FormUrlEncoded
    Observable<NoGroupResult> noGroup(@FieldMap Map<String,String> params);

    /**
     * 添加编辑分组
     */
    @POST("device/add_edit_single_group")
    @FormUrlEncoded
    Observable<BaseResult> editSingleGroup(@FieldMap Map<String,String> params);

    /**
     * 删除分组
     */
    @POST("device/del_user_single_group")
    @FormUrlEncoded
    Observable<BaseResult> deleteSingleGroup(@FieldMap Map<String,String> params);

    /**
     * 获取分组详情
     */
    @POST("device/get_user_single_group_detail")
    @FormUrlEncoded
    Observable<SingleProductDetailResult> getSingleGroupDetail(@FieldMap Map<String,String> params);

    /**
     * 获取传感器警告
     */
    @POST("device/get_user_sensor_warnning")
    @FormUrlEncoded
    Observable<GetSensorMsg> getSensorMsg(@FieldMap Map<String,String> params);

    /**
     * 删除传感器警告
     */
    @POST("device/del_user_sensor_warnning")
    @FormUrlEncoded
    Observable<BaseResult> delSensorMsg(@FieldMap Map<String,String> params);

}
