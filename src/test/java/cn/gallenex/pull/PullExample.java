/*
 * Runs a full pull session from the command line. It builds PullUtil from the first two arguments,
 * logs in with the next two and prints the returned schemas. It then drains the tasks and logs
 * out.
 */
package cn.gallenex.pull;

import cn.gallenex.pojo.OutParam;

import java.util.UUID;

public class PullExample {
    public static void main(String[] args) {
        PullUtil pullUtil = new PullUtil(args[0], args[1]);
        OutParam login = pullUtil.login(args[2], args[3]);
        if (login.getStatus() != 1) {
            System.out.println("login failed, status " + login.getStatus());
            return;
        }
        System.out.println("schemas: " + login.getData());
        String tokenId = login.getTokenId();
        // Pulling stops at the first status other than 1. Each task is finished with a random guid
        // so that the server drops it and hands out the next task.
        for (OutParam task = pullUtil.pullTask(tokenId); task.getStatus() == 1; task = pullUtil.pullTask(tokenId)) {
            System.out.println("task " + task.getTaskId() + ": " + task.getData());
            pullUtil.pullFinish(tokenId, task.getTaskId(), UUID.randomUUID().toString());
        }
        System.out.println("logout status " + pullUtil.logout(tokenId).getStatus());
    }
}
