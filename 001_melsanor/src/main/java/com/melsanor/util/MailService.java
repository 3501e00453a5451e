package com.melsanor.util;

public class MailService {
}
