/*
 * Holds one payment order: the bound business record, amounts, order number, type, channel, payer
 * and contact details. Each property is a private field whose getter and setter only read or
 * assign it without checks, so null strings and zero or negative amounts pass through unchanged.
 * No field carries @Expose, so a Gson that requires the annotation writes none of them; a default
 * Gson uses the capitalised field names as keys.
 */
package com.torbelor.jhpark.model;

public class PayOrderModel {
    private String BindTableValue;//业务表Guid
    private String BindTableName;//业务表名
    /**
     * A float keeps about seven significant digits, so 19.99 is stored as the nearest float,
     * 19.9899997711181640625.
     */
    private float OrderAmount;//交易金额
    private String OrderNo;//交易商户单号
    /**
     * OrderType and TradeChannel read as 0 until set, as do both amounts.
     */
    private int OrderType;//交易类型
    private String PaymentType;//支付方式
    private String Subject;//订单标题
    /**
     * Kept apart from OrderAmount; nothing here relates the two, so the caller must set each of
     * them.
     */
    private float TotalAmount;//订单金额
    private int TradeChannel;//订单来源
    private String ContactPerson;//联系方式：联系人
    private String ContactMobile;//联系方式：联系电话
    private String ContactEmail;//联系方式：联系邮箱
    private String MemberName;//支付人
    private String CustomerName;//出款单位
    private String Description;//描述

    public String getBindTableValue() {
        return BindTableValue;
    }

    public void setBindTableValue(String bindTableValue) {
        BindTableValue = bindTableValue;
    }

    public String getBindTableName() {
        return BindTableName;
    }

    public void setBindTableName(String bindTableName) {
        BindTableName = bindTableName;
    }

    public float getOrderAmount() {
        return OrderAmount;
    }

    public void setOrderAmount(float orderAmount) {
        OrderAmount = orderAmount;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(String orderNo) {
        OrderNo = orderNo;
    }

    public int getOrderType() {
        return OrderType;
    }

    public void setOrderType(int orderType) {
        OrderType = orderType;
    }

    public String getPaymentType() {
        return PaymentType;
    }

    public void setPaymentType(String paymentType) {
        PaymentType = paymentType;
    }

    public String getSubject() {
        return Subject;
    }

    public void setSubject(String subject) {
        Subject = subject;
    }

    public float getTotalAmount() {
        return TotalAmount;
    }

    public void setTotalAmount(float totalAmount) {
        TotalAmount = totalAmount;
    }

    public int getTradeChannel() {
        return TradeChannel;
    }

    public void setTradeChannel(int tradeChannel) {
        TradeChannel = tradeChannel;
    }

    public String getContactPerson() {
        return ContactPerson;
    }

    public void setContactPerson(String contactPerson) {
        ContactPerson = contactPerson;
    }

    public String getContactMobile() {
        return ContactMobile;
    }

    public void setContactMobile(String contactMobile) {
        ContactMobile = contactMobile;
    }

    public String getContactEmail() {
        return ContactEmail;
    }

    public void setContactEmail(String contactEmail) {
        ContactEmail = contactEmail;
    }

    public String getMemberName() {
        return MemberName;
    }

    public void setMemberName(String memberName) {
        MemberName = memberName;
    }

    public String getCustomerName() {
        return CustomerName;
    }

    public void setCustomerName(String customerName) {
        CustomerName = customerName;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }
}
